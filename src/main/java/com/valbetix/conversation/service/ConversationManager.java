/*
 * Tracks chat sessions in three places: one database row per session, a table of turns that pair a
 * student message with the seat reply after it, and a short rolling list of recent messages in
 * Redis. handleNewMessage, fed from a RabbitMQ queue, drives the flow: it finds or creates the
 * session row, appends the message to the Redis list, records it as the session's latest message,
 * then either opens a new turn or fills the seat reply into the current one. The session's
 * roundCount is the shared state that links them: createTurn sets it to the new turn number, and
 * seat replies look up the turn with that number. The other public methods read sessions, turns
 * and the Redis list, for example to build a plain-text transcript.
 */
package com.valbetix.conversation.service;

import com.valbetix.common.util.JsonUtils;
import com.valbetix.conversation.entity.Conversation;
import com.valbetix.conversation.entity.ConversationTurn;
import com.valbetix.conversation.mapper.ConversationMapper;
import com.valbetix.conversation.mapper.ConversationTurnMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 会话管理服务
 * 管理会话主表、回合记录和 Redis 热数据
 */
@Service
public class ConversationManager {

    private static final Logger log = LoggerFactory.getLogger(ConversationManager.class);

    @Autowired
    private ConversationMapper conversationMapper;
    @Autowired
    private ConversationTurnMapper conversationTurnMapper;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * The full Redis key is this prefix plus the sessionId; add, get and clear all build it the
     * same way, so they always touch the same list.
     */
    private static final String CONV_CONTEXT_KEY = "conv:context:";
    /**
     * The Redis list is capped at twice this value, 20 entries, counting one student and one seat
     * message per round.
     */
    private static final int MAX_CONTEXT_ROUNDS = 10;  // 最多保留最近10轮对话在 Redis
    /**
     * The expiry is reset on every push, so a list lives 30 minutes after its latest message, not
     * after its first.
     */
    private static final int CONTEXT_EXPIRE_MINUTES = 30; // Redis 上下文过期时间

    // ===== 会话主表操作 =====

    public Conversation getSession(String sessionId) {
        return conversationMapper.selectOne(new LambdaQueryWrapper<Conversation>()
            .eq(Conversation::getSessionId, sessionId));
    }

    public List<ConversationTurn> getTurns(String sessionId) {
        // Sorted by turn number ascending, so list order follows the order of the conversation.
        return conversationTurnMapper.selectList(new LambdaQueryWrapper<ConversationTurn>()
            .eq(ConversationTurn::getSessionId, sessionId)
            .orderByAsc(ConversationTurn::getTurnNumber));
    }

    public List<Conversation> listByCustomer(String customerId, String corpId) {
        // Returns at most the ten newest sessions by start time; the LIMIT clause is appended as
        // raw SQL through last().
        return conversationMapper.selectList(new LambdaQueryWrapper<Conversation>()
            .eq(Conversation::getCustomerId, customerId)
            .eq(Conversation::getCorpId, corpId)
            .orderByDesc(Conversation::getStartTime)
            .last("LIMIT 10"));
    }

    public Conversation getOrCreateSession(String sessionId, String corpId, String customerId, String staffId) {
        Conversation conv = conversationMapper.selectOne(new LambdaQueryWrapper<Conversation>()
            .eq(Conversation::getSessionId, sessionId));
        // A new session starts with roundCount 0, so the first student message handled by
        // handleNewMessage becomes turn 1.
        if (conv == null) {
            conv = new Conversation();
            conv.setSessionId(sessionId);
            conv.setCorpId(corpId);
            conv.setCustomerId(customerId);
            conv.setStaffId(staffId);
            conv.setStatus("ACTIVE");
            conv.setCurrentStage("开场白");
            conv.setStageConfidence(0.0);
            conv.setRoundCount(0);
            conv.setStartTime(LocalDateTime.now());
            conversationMapper.insert(conv);
            log.info("创建新会话: sessionId={}", sessionId);
        }
        return conv;
    }

    /**
     * The stage is always overwritten, even with null, while a null confidence or summary keeps
     * the stored value; an unknown sessionId does nothing.
     */
    public void updateConversationStatus(String sessionId, String stage, Double confidence, String summary) {
        Conversation conv = conversationMapper.selectOne(new LambdaQueryWrapper<Conversation>()
            .eq(Conversation::getSessionId, sessionId));
        if (conv != null) {
            conv.setCurrentStage(stage);
            if (confidence != null) {
                conv.setStageConfidence(confidence);
            }
            if (summary != null) {
                conv.setContextSummary(summary);
            }
            conv.setUpdatedAt(LocalDateTime.now());
            conversationMapper.updateById(conv);
        }
    }

    // ===== Redis 热数据操作 =====

    /**
     * 将消息加入 Redis 上下文（热数据）
     */
    public void addMessageToContext(String sessionId, String role, String content, Long msgTime) {
        String key = CONV_CONTEXT_KEY + sessionId;
        
        ContextMessage message = new ContextMessage(role, content, msgTime);
        String messageJson = JsonUtils.toJson(message);
        
        // 使用 RPUSH 保持顺序
        redisTemplate.opsForList().rightPush(key, messageJson);
        
        // 保持最近20条消息（约10轮）
        Long size = redisTemplate.opsForList().size(key);
        // With a cap of 20, the 21st push makes size 21 and trim(-20, -1) keeps only the last 20,
        // dropping the oldest entry; a null size skips trimming.
        if (size != null && size > MAX_CONTEXT_ROUNDS * 2) {
            redisTemplate.opsForList().trim(key, -(MAX_CONTEXT_ROUNDS * 2), -1);
        }
        
        // 设置过期时间
        redisTemplate.expire(key, CONTEXT_EXPIRE_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * 从 Redis 获取对话上下文（最近N轮）
     */
    public List<ContextMessage> getContextMessages(String sessionId) {
        String key = CONV_CONTEXT_KEY + sessionId;
        // Range 0 to -1 reads the whole list; entries are the JSON strings written by
        // addMessageToContext, so each is cast back to String and any entry that parses to null is
        // dropped.
        List<Object> jsonList = redisTemplate.opsForList().range(key, 0, -1);
        
        if (jsonList == null) {
            return List.of();
        }
        
        return jsonList.stream()
            .map(obj -> JsonUtils.fromJson((String) obj, ContextMessage.class))
            .filter(msg -> msg != null)
            .toList();
    }

    /**
     * 获取格式化的上下文字符串（用于 LLM 输入）
     */
    public String getContextString(String sessionId) {
        List<ContextMessage> messages = getContextMessages(sessionId);
        StringBuilder sb = new StringBuilder();
        
        for (ContextMessage msg : messages) {
            // Any role other than "student", including "seat" and null, is labelled 顾问; a student
            // message "多少钱" yields the line "学员: 多少钱".
            String roleName = "student".equals(msg.getRole()) ? "学员" : "顾问";
            sb.append(roleName).append(": ").append(msg.getContent()).append("\n");
        }
        
        return sb.toString();
    }

    /**
     * 清理上下文
     */
    public void clearContext(String sessionId) {
        String key = CONV_CONTEXT_KEY + sessionId;
        // After deletion the next addMessageToContext starts a fresh list with a new 30-minute
        // expiry.
        redisTemplate.delete(key);
    }

    // ===== 回合记录 =====

    /**
     * 创建回合记录
     */
    public ConversationTurn createTurn(String sessionId, int turnNumber, 
                                        String studentMsgId, String studentContent, String turnType) {
        ConversationTurn turn = new ConversationTurn();
        // The turnId joins session and number, e.g. "s1_3" for turn 3 of session s1, and
        // updateSeatReply finds turns by this string.
        turn.setTurnId(sessionId + "_" + turnNumber);
        turn.setSessionId(sessionId);
        turn.setTurnNumber(turnNumber);
        turn.setStudentMsgId(studentMsgId);
        turn.setStudentContent(studentContent);
        turn.setTurnType(turnType != null ? turnType : "QUERY");
        turn.setCreatedAt(LocalDateTime.now());
        
        conversationTurnMapper.insert(turn);
        
        // 更新会话轮次计数
        Conversation conv = conversationMapper.selectOne(new LambdaQueryWrapper<Conversation>()
            .eq(Conversation::getSessionId, sessionId));
        // roundCount is set to the given number rather than incremented, so the caller chooses it;
        // the session is read again here, so a Conversation object the caller already holds keeps
        // its old count.
        if (conv != null) {
            conv.setRoundCount(turnNumber);
            conv.setUpdatedAt(LocalDateTime.now());
            conversationMapper.updateById(conv);
        }
        
        return turn;
    }

    /**
     * 更新回合记录（添加坐席回复）
     */
    public void updateSeatReply(String turnId, String seatMsgId, String seatContent) {
        // A later call overwrites any earlier seat reply on the same turn; an unknown turnId
        // changes nothing.
        ConversationTurn turn = conversationTurnMapper.selectOne(new LambdaQueryWrapper<ConversationTurn>()
            .eq(ConversationTurn::getTurnId, turnId));
        if (turn != null) {
            turn.setSeatMsgId(seatMsgId);
            turn.setSeatContent(seatContent);
            conversationTurnMapper.updateById(turn);
        }
    }

    // ===== 消息事件处理 =====

    /**
     * 接收归档消息事件，更新会话和上下文
     */
    @RabbitListener(queues = "archive.new_message.queue")
    public void handleNewMessage(String messageJson) {
        try {
            // An event that parses to null is dropped without error, so the listener returns
            // normally for it.
            ArchiveMessageEvent event = JsonUtils.fromJson(messageJson, ArchiveMessageEvent.class);
            if (event == null) return;

            log.debug("收到新消息事件: sessionId={}, msgType={}", event.getSessionId(), event.getMsgtype());

            // 获取或创建会话
            Conversation conv = getOrCreateSession(event.getSessionId(), event.getCorpId(), 
                event.getFromUser(), event.getToUser());

            // 判断消息角色
            String role = "EXTERNAL".equals(event.getFromRole()) ? "student" : "seat";

            // 加入 Redis 上下文
            addMessageToContext(event.getSessionId(), role, event.getContent(), event.getMsgtime());

            // 更新会话最新消息信息
            conv.setLastMsgId(event.getMsgid());
            // The last-message time is the processing time, not the event's msgtime, which only
            // goes into the Redis entry.
            conv.setLastMsgTime(LocalDateTime.now());
            conv.setLastMsgContent(truncateContent(event.getContent(), 200));
            conv.setIdleDuration(0); // 重置闲置时间
            conversationMapper.updateById(conv);

            // 如果是学员消息，创建回合记录
            if ("student".equals(role)) {
                // Only fromRole "EXTERNAL" counts as a student; anything else, null included, is a
                // seat message. A student message opens turn roundCount + 1, e.g. roundCount 2
                // gives turn 3 and createTurn then sets roundCount to 3. A seat message fills turn
                // roundCount, so several seat messages in one round overwrite each other and the
                // last one is kept.
                String turnType = detectTurnType(event.getContent());
                createTurn(event.getSessionId(), conv.getRoundCount() + 1, event.getMsgid(), 
                    event.getContent(), turnType);
            } else {
                // 坐席消息，更新最后一个回合的坐席回复
                updateLastTurn(conv.getSessionId(), conv.getRoundCount(), event.getMsgid(), event.getContent());
            }

        } catch (Exception e) {
            // Exceptions are logged and rethrown, so the listener does not acknowledge the message
            // and RabbitMQ delivers it again.
            log.error("处理新消息事件失败: {}", e.getMessage(), e);
            // A redelivered message repeats every step, including the Redis push and, for a
            // student message, creating a turn.
            throw e;
        }
    }

    /**
     * 检测消息类型
     */
    private String detectTurnType(String content) {
        // Null or empty text counts as a plain query.
        if (content == null || content.isEmpty()) {
            return "QUERY";
        }
        
        // Objection words are checked first, so text with both "考虑" and "报名" is OBJECTION. The
        // question check returns the same value as the fallback, so any text without objection or
        // interest words ends as QUERY.
        String lower = content.toLowerCase();
        
        if (lower.contains("贵") || lower.contains("考虑") || lower.contains("担心")) {
            return "OBJECTION";
        }
        
        if (lower.contains("报名") || lower.contains("决定") || lower.contains("确定")) {
            return "INTEREST";
        }
        
        if (lower.contains("?") || lower.contains("？") || lower.contains("吗")) {
            return "QUERY";
        }
        
        return "QUERY";
    }

    /**
     * 更新最后一个回合的坐席回复
     */
    private void updateLastTurn(String sessionId, int roundNumber, String seatMsgId, String content) {
        // Matches on session and turn number; with roundCount 0 no turn 0 exists, so a seat
        // message before any student message is kept only in Redis.
        ConversationTurn turn = conversationTurnMapper.selectOne(new LambdaQueryWrapper<ConversationTurn>()
            .eq(ConversationTurn::getSessionId, sessionId)
            .eq(ConversationTurn::getTurnNumber, roundNumber));
        
        if (turn != null) {
            turn.setSeatMsgId(seatMsgId);
            turn.setSeatContent(content);
            conversationTurnMapper.updateById(turn);
        }
    }

    /**
     * The ellipsis is added after cutting, so the result can be maxLength + 3 characters long,
     * e.g. 250 characters become the first 200 plus "..."; null becomes an empty string.
     */
    private String truncateContent(String content, int maxLength) {
        if (content == null) return "";
        return content.length() > maxLength ? content.substring(0, maxLength) + "..." : content;
    }

    // ===== 内部类 =====

    /**
     * 上下文消息存储用
     */
    public static class ContextMessage {
        private String role;
        private String content;
        private Long msgTime;

        /**
         * The no-arg constructor and setters allow the object to be rebuilt field by field when
         * the stored JSON is read back.
         */
        public ContextMessage() {}

        public ContextMessage(String role, String content, Long msgTime) {
            this.role = role;
            this.content = content;
            this.msgTime = msgTime;
        }

        public String getRole() { return role; }
        public void setRole(String role) { this.role = role; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public Long getMsgTime() { return msgTime; }
        public void setMsgTime(Long msgTime) { this.msgTime = msgTime; }
    }

    /**
     * 归档消息事件
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ArchiveMessageEvent {
        /**
         * Fields mirror the event JSON keys, and extra keys are ignored; sessionId keys both the
         * database row and the Redis list, fromRole decides the role, and msgtime is copied into
         * the Redis entry.
         */
        private String msgid;
        private String corpId;
        private String sessionId;
        private String fromUser;
        private String fromRole;
        private String toUser;
        private String msgtype;
        private String content;
        private Long msgtime;

        // Getters and Setters
        public String getMsgid() { return msgid; }
        public void setMsgid(String msgid) { this.msgid = msgid; }
        public String getCorpId() { return corpId; }
        public void setCorpId(String corpId) { this.corpId = corpId; }
        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public String getFromUser() { return fromUser; }
        public void setFromUser(String fromUser) { this.fromUser = fromUser; }
        public String getFromRole() { return fromRole; }
        public void setFromRole(String fromRole) { this.fromRole = fromRole; }
        public String getToUser() { return toUser; }
        public void setToUser(String toUser) { this.toUser = toUser; }
        public String getMsgtype() { return msgtype; }
        public void setMsgtype(String msgtype) { this.msgtype = msgtype; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public Long getMsgtime() { return msgtime; }
        public void setMsgtime(Long msgtime) { this.msgtime = msgtime; }
    }
}
