/*
 * Integration tests that drive ConversationManager directly, through the RabbitMQ archive queue
 * and through the HTTP routes via MockMvc. They then check turns, session rows, the Redis context
 * and archived messages. The nanoTime-based run prefix makes session and customer ids unique, so
 * leftovers in the shared stores do not collide. Queue-fed tests poll with await because the
 * listener consumes messages asynchronously.
 */
package com.valbetix.conversation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valbetix.conversation.entity.ArchiveMessage;
import com.valbetix.conversation.entity.Conversation;
import com.valbetix.conversation.entity.ConversationTurn;
import com.valbetix.conversation.mapper.ArchiveMessageMapper;
import com.valbetix.conversation.service.ConversationManager;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs against the local MariaDB, Redis and RabbitMQ; each test uses its own session ids.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ConversationServiceTest {

    private static final String BASE = "/api/v1/conversations";

    /**
     * JUnit creates a new instance for each test method, so every test gets its own prefix.
     * Suffixes such as q, c and s keep the session ids distinct within a run.
     */
    private final String run = "t" + System.nanoTime();

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ConversationManager manager;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    /**
     * Builds the JSON event the manager consumes. A student message goes from cust_<sessionId>
     * with role EXTERNAL to staff1, and a seat reply goes the other way with role INTERNAL.
     * Content is inserted unescaped, so it must contain no quotes or backslashes.
     */
    private String event(String sessionId, boolean student, String msgid, String content) {
        String customer = "cust_" + sessionId;
        return String.format("{\"msgid\":\"%s\",\"corpId\":\"c1\",\"sessionId\":\"%s\",\"fromUser\":\"%s\","
                + "\"fromRole\":\"%s\",\"toUser\":\"%s\",\"msgtype\":\"text\",\"content\":\"%s\",\"msgtime\":1000}",
                msgid, sessionId, student ? customer : "staff1", student ? "EXTERNAL" : "INTERNAL",
                student ? "staff1" : customer, content);
    }

    private void send(String sessionId, boolean student, String content) {
        // The msgid comes from the content hash, so sending the same text twice in one session
        // repeats the msgid.
        manager.handleNewMessage(event(sessionId, student, sessionId + "_" + content.hashCode(), content));
    }

    /**
     * Polls up to 100 times with 100 ms pauses, about ten seconds in all, and returns the first
     * non-null value or fails.
     */
    private static <T> T await(Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T value = check.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    void queuedMessagesOpenAndFillTurnAndSkipNonJson() throws Exception {
        // The leading non-JSON message must be skipped without blocking the two valid events
        // behind it. Waiting for a turn with seat content proves both events were consumed.
        String sid = run + "q";
        rabbitTemplate.convertAndSend("archive.new_message.queue", "not json");
        rabbitTemplate.convertAndSend("archive.new_message.queue", event(sid, true, "m1", "这个课程多少钱？"));
        rabbitTemplate.convertAndSend("archive.new_message.queue", event(sid, false, "m2", "2999元"));

        ConversationTurn turn = await(() -> manager.getTurns(sid).stream()
                .filter(t -> t.getSeatContent() != null).findFirst().orElse(null));
        // A turn id is the session id plus the turn number, and the price question is expected to
        // be typed QUERY.
        assertThat(turn.getTurnId()).isEqualTo(sid + "_1");
        assertThat(turn.getTurnType()).isEqualTo("QUERY");
        assertThat(turn.getStudentContent()).isEqualTo("这个课程多少钱？");
        assertThat(turn.getSeatMsgId()).isEqualTo("m2");
        Conversation conv = manager.getSession(sid);
        assertThat(conv.getRoundCount()).isEqualTo(1);
        assertThat(conv.getCustomerId()).isEqualTo("cust_" + sid);
        assertThat(conv.getLastMsgContent()).isEqualTo("2999元");
        // Both the student message and the seat message land in the Redis context.
        assertThat(manager.getContextMessages(sid)).hasSize(2);
    }

    @Test
    void contextRoute() throws Exception {
        String sid = run + "c";
        send(sid, true, "你好吗");
        send(sid, false, "你好");
        // Each context line is expected to start with 学员 for a student or 顾问 for a seat and to end
        // with a newline.
        mvc.perform(get(BASE + "/" + sid + "/context"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.context").value("学员: 你好吗\n顾问: 你好\n"))
                .andExpect(jsonPath("$.data.messageCount").value(2))
                .andExpect(jsonPath("$.data.messages[1].role").value("seat"));
    }

    @Test
    void sessionRouteWithLongContentCut() throws Exception {
        String sid = run + "s";
        // 250 characters exceed the cut: the session keeps the first 200 plus "...". A new session
        // is expected to start at stage 开场白.
        String longContent = "问".repeat(250);
        send(sid, true, longContent);
        mvc.perform(get(BASE + "/" + sid))
                .andExpect(jsonPath("$.data.sessionId").value(sid))
                .andExpect(jsonPath("$.data.customerId").value("cust_" + sid))
                .andExpect(jsonPath("$.data.currentStage").value("开场白"))
                .andExpect(jsonPath("$.data.roundCount").value(1))
                .andExpect(jsonPath("$.data.lastMsgContent").value(longContent.substring(0, 200) + "..."));
    }

    @Test
    void turnsRouteNumbersStudentTurnsAndTypesThem() throws Exception {
        String sid = run + "t";
        // The opening seat message comes before any student message, so it opens no turn; only the
        // three student messages are numbered. The first turn has no seat reply because only
        // student messages follow it.
        send(sid, false, "欢迎咨询");
        send(sid, true, "我再考虑报名");
        send(sid, true, "我要报名");
        send(sid, true, "随便看看");
        // The expected types read hesitation as OBJECTION, a wish to sign up as INTEREST and idle
        // browsing as QUERY.
        mvc.perform(get(BASE + "/" + sid + "/turns"))
                .andExpect(jsonPath("$.data.length()").value(3))
                .andExpect(jsonPath("$.data[*].turnNumber", contains(1, 2, 3)))
                .andExpect(jsonPath("$.data[*].turnType", contains("OBJECTION", "INTEREST", "QUERY")))
                .andExpect(jsonPath("$.data[0].seatContent").doesNotExist());
    }

    @Test
    void listRouteGivesNewestTenOfTheCustomer() throws Exception {
        // Eleven sessions for one customer: the list is expected to hold ten, newest first, so l11
        // leads and l1 drops out.
        for (int i = 1; i <= 11; i++) {
            manager.getOrCreateSession(run + "l" + i, "c1", run + "cust", "staff1");
        }
        mvc.perform(get(BASE).param("customerId", run + "cust").param("corpId", "c1"))
                .andExpect(jsonPath("$.data.length()").value(10))
                .andExpect(jsonPath("$.data[0].sessionId").value(run + "l11"))
                .andExpect(jsonPath("$.data[9].sessionId").value(run + "l2"));
    }

    @Test
    void lastMessageRoute() throws Exception {
        String user = run + "u";
        // Among rows with content, the one at 2000 is newest, and it matches with the customer
        // inside the JSON recipient list. The blank row at 3000 is expected to be ignored.
        insertArchive(user, "staff1", "older", 1000L);
        insertArchive("staff1", "[\"" + user + "\"]", "newest", 2000L);
        insertArchive(user, "staff1", "", 3000L);
        mvc.perform(get(BASE + "/last-message").param("customerId", user).param("corpId", "c1"))
                .andExpect(jsonPath("$.data.content").value("newest"))
                .andExpect(jsonPath("$.data.msgTime").value(2000))
                .andExpect(jsonPath("$.data.msgType").value("text"))
                .andExpect(jsonPath("$.data.fromUser").value("staff1"));
        // A customer with no messages yields empty data rather than an error.
        mvc.perform(get(BASE + "/last-message").param("customerId", run + "none").param("corpId", "c1"))
                .andExpect(jsonPath("$.data").isEmpty());
    }

    /**
     * Writes straight to archive_messages through the mapper, always under corp c1 with type text.
     */
    private void insertArchive(String from, String to, String content, Long msgtime) {
        ArchiveMessage message = new ArchiveMessage();
        message.setCorpId("c1");
        message.setFromUser(from);
        message.setToUser(to);
        message.setMsgtype("text");
        message.setContent(content);
        message.setMsgtime(msgtime);
        archiveMessageMapper.insert(message);
    }

    @Test
    void statusRouteStoresAndKeepsWhatIsMissing() throws Exception {
        String sid = run + "st";
        send(sid, true, "你好");
        // The second update sends only stage, yet the confidence and summary from the first must
        // survive: missing parameters leave fields unchanged.
        mvc.perform(put(BASE + "/" + sid + "/status")
                        .param("stage", "需求挖掘").param("confidence", "0.8").param("summary", "问价"))
                .andExpect(jsonPath("$.data").value("状态更新成功"));
        mvc.perform(put(BASE + "/" + sid + "/status").param("stage", "报价"));
        Conversation conv = manager.getSession(sid);
        assertThat(conv.getCurrentStage()).isEqualTo("报价");
        assertThat(conv.getStageConfidence()).isEqualTo(0.8);
        assertThat(conv.getContextSummary()).isEqualTo("问价");

        // An unknown session still gets 200, and no session row is created.
        mvc.perform(put(BASE + "/" + run + "unknown/status").param("stage", "报价"))
                .andExpect(status().isOk());
        assertThat(manager.getSession(run + "unknown")).isNull();
    }

    @Test
    void blankParametersAreRefusedWith400() throws Exception {
        // Empty or whitespace-only parameters get 400 with a message naming the field.
        mvc.perform(get(BASE).param("customerId", "").param("corpId", "c1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("customerId不能为空"));
        mvc.perform(get(BASE + "/last-message").param("customerId", "u").param("corpId", " "))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("corpId不能为空"));
        mvc.perform(put(BASE + "/s/status").param("stage", ""))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("stage不能为空"));
    }

    @Test
    void contextKeepsNewestTwentyUntilCleared() {
        String sid = run + "r";
        // Of 21 appends only the newest twenty stay, so m1 is dropped and m2 comes first.
        for (int i = 1; i <= 21; i++) {
            manager.addMessageToContext(sid, "student", "m" + i, (long) i);
        }
        List<ConversationManager.ContextMessage> messages = manager.getContextMessages(sid);
        assertThat(messages).hasSize(20);
        assertThat(messages.get(0).getContent()).isEqualTo("m2");
        // After clearing, the list is empty, not null.
        manager.clearContext(sid);
        assertThat(manager.getContextMessages(sid)).isEmpty();
    }

    @Test
    void updateSeatReplyFillsThatTurn() {
        String sid = run + "sr";
        send(sid, true, "你好");
        // sid_1 is the turn the student message opened, and the reply is written into that turn.
        manager.updateSeatReply(sid + "_1", "m9", "您好");
        assertThat(manager.getTurns(sid).get(0).getSeatContent()).isEqualTo("您好");
    }
}
