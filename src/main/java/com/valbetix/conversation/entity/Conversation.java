/*
 * MyBatis-Plus row for the conversations table, one per session. It tracks the participants, the
 * sales stage with its confidence, the round count, a context summary and the latest message. The
 * database assigns id on insert.
 */
package com.valbetix.conversation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("conversations")
public class Conversation {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * Routes and the manager look sessions up by this key, not by the generated id.
     */
    private String sessionId;

    private String corpId;

    private String customerId;

    private String staffId;

    private String status;

    private String currentStage;

    private Double stageConfidence;

    private Integer roundCount;

    private LocalDateTime startTime;

    private LocalDateTime updatedAt;

    private String contextSummary;

    // 最新消息
    private String lastMsgId;

    private LocalDateTime lastMsgTime;

    private String lastMsgContent;

    private Integer idleDuration;
}
