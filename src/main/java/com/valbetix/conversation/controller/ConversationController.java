/*
 * Serves the REST endpoints under /api/v1/conversations, which read a session's context, details,
 * turns, a customer's session list and the latest archived message, and update a session's status.
 * Session data comes from ConversationManager, and the latest message comes straight from
 * ArchiveMessageMapper. Each result is wrapped in Result.success. Because the class is @Validated,
 * blank required parameters raise ConstraintViolationException before a handler body runs, and the
 * handler at the end turns that into a 400 response.
 */
package com.valbetix.conversation.controller;

import com.valbetix.common.result.Result;
import com.valbetix.conversation.entity.ArchiveMessage;
import com.valbetix.conversation.entity.Conversation;
import com.valbetix.conversation.entity.ConversationTurn;
import com.valbetix.conversation.mapper.ArchiveMessageMapper;
import com.valbetix.conversation.service.ConversationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 会话管理API
 *
 * 提供会话上下文查询、会话列表查询等功能。
 */
@Validated
@RestController
@RequestMapping("/api/v1/conversations")
public class ConversationController {

    private static final Logger log = LoggerFactory.getLogger(ConversationController.class);

    /**
     * Source of all session data here: context, details, turns, customer lists and status updates.
     */
    @Autowired
    private ConversationManager conversationManager;

    /**
     * Used only by getLastMessage, which reads the archived messages directly rather than going
     * through the session manager.
     */
    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    // ==================== 会话上下文查询 ====================

    /**
     * 获取会话的完整上下文
     * GET /api/v1/conversations/{sessionId}/context
     *
     * @param sessionId 会话ID
     * @return 格式化的上下文字符串 + 消息列表
     */
    @GetMapping("/{sessionId}/context")
    public Result<Map<String, Object>> getContext(
            @NotBlank(message = "sessionId不能为空")
            @PathVariable("sessionId") String sessionId) {

        // Two separate manager calls for the same sessionId, so the response carries both the
        // formatted text and the structured list.
        String contextStr = conversationManager.getContextString(sessionId);
        List<ConversationManager.ContextMessage> messages =
                conversationManager.getContextMessages(sessionId);

        // A HashMap has no defined iteration order, so clients should read the fields by key
        // rather than by position.
        Map<String, Object> result = new HashMap<>();
        result.put("sessionId", sessionId);
        result.put("context", contextStr);
        // Derived from the list just fetched, e.g. a context of 4 messages gives messageCount 4.
        result.put("messageCount", messages.size());
        result.put("messages", messages);

        return Result.success(result);
    }

    /**
     * 获取会话详情
     * GET /api/v1/conversations/{sessionId}
     */
    @GetMapping("/{sessionId}")
    public Result<Conversation> getConversation(
            @NotBlank(message = "sessionId不能为空")
            @PathVariable("sessionId") String sessionId) {
        Conversation conv = conversationManager.getSession(sessionId);
        return Result.success(conv);
    }

    /**
     * 获取会话的所有轮次
     * GET /api/v1/conversations/{sessionId}/turns
     */
    @GetMapping("/{sessionId}/turns")
    public Result<List<ConversationTurn>> getTurns(
            @NotBlank(message = "sessionId不能为空")
            @PathVariable("sessionId") String sessionId) {
        List<ConversationTurn> turns = conversationManager.getTurns(sessionId);
        return Result.success(turns);
    }

    // ==================== 会话列表查询 ====================

    /**
     * 按客户查询会话列表
     * GET /api/v1/conversations?customerId=xxx&corpId=xxx
     */
    @GetMapping("")
    public Result<List<Conversation>> listByCustomer(
            @NotBlank(message = "customerId不能为空")
            @RequestParam("customerId") String customerId,
            @NotBlank(message = "corpId不能为空")
            @RequestParam("corpId") String corpId) {
        // Both customerId and corpId are required and non-blank, so a blank value stops the
        // request before this call.
        List<Conversation> list =
                conversationManager.listByCustomer(customerId, corpId);
        return Result.success(list);
    }

    // ==================== 上次消息查询 ====================

    /**
     * 获取与客户的最新一条消息
     * GET /api/v1/conversations/last-message?customerId=xxx&corpId=xxx
     */
    @GetMapping("/last-message")
    public Result<Map<String, Object>> getLastMessage(
            @NotBlank(message = "customerId不能为空")
            @RequestParam("customerId") String customerId,
            @NotBlank(message = "corpId不能为空")
            @RequestParam("corpId") String corpId) {

        // Looks up a single message for the customer and corp pair.
        ArchiveMessage message = archiveMessageMapper.selectLastMessage(customerId, corpId);

        Map<String, Object> result = new HashMap<>();
        // When no message is found the map stays empty but is still returned as success, so
        // callers must check for missing keys rather than expect an error.
        if (message != null) {
            result.put("content", message.getContent());
            // Fields are exposed under camelCase keys, e.g. getMsgtime becomes msgTime.
            result.put("msgTime", message.getMsgtime());
            result.put("msgType", message.getMsgtype());
            result.put("fromUser", message.getFromUser());
        }

        return Result.success(result);
    }

    // ==================== 会话状态更新 ====================

    /**
     * 更新会话状态
     * PUT /api/v1/conversations/{sessionId}/status?stage=xxx&confidence=xxx&summary=xxx
     */
    @PutMapping("/{sessionId}/status")
    public Result<String> updateStatus(
            @NotBlank(message = "sessionId不能为空")
            @PathVariable("sessionId") String sessionId,
            @NotBlank(message = "stage不能为空")
            @RequestParam("stage") String stage,
            @RequestParam(value = "confidence", required = false) Double confidence,
            @RequestParam(value = "summary", required = false) String summary) {
        // Only stage is required. An omitted confidence or summary arrives here as null.
        conversationManager.updateConversationStatus(sessionId, stage, confidence, summary);
        // The reply text is fixed and says nothing about what the manager changed.
        return Result.success("状态更新成功");
    }

    // ==================== 参数校验失败 ====================

    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleConstraintViolation(ConstraintViolationException e) {
        // Gathers every violation message and joins them with "; ", e.g. with customerId and
        // corpId both blank the result is "customerId不能为空; corpId不能为空", in the violation set's
        // iteration order.
        String message = e.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage)
                .collect(Collectors.joining("; "));
        // The code in the body matches the HTTP status, 400.
        return Result.error(HttpStatus.BAD_REQUEST.value(), message);
    }
}
