/*
 * Holds one row of conversation_turns, pairing a student message with the seat's reply within a
 * session along with the intent, emotion and topic analysis for that turn. Lombok generates its
 * accessors.
 */
package com.valbetix.conversation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("conversation_turns")
public class ConversationTurn {

    /**
     * Auto-increment key, assigned by the database on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String turnId;

    private String sessionId;

    private Integer turnNumber;

    // 学员消息
    private String studentMsgId;

    private String studentContent;

    // 坐席回复
    private String seatMsgId;

    private String seatContent;

    private String turnType;

    private String primaryIntent;

    private Double intentConfidence;

    private String studentEmotion;

    private String keyTopics;

    private String slotChanges;

    private LocalDateTime createdAt;
}
