/*
 * MyBatis-Plus row for the archive_messages table, one archived message per row; the database
 * assigns the id.
 */
package com.valbetix.conversation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("archive_messages")
public class ArchiveMessage {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String corpId;

    private String fromUser;

    /**
     * The tests also store a JSON array of recipients here, not only a single user.
     */
    private String toUser;

    private String msgtype;

    private String content;

    // 毫秒时间戳
    private Long msgtime;
}
