package com.valbetix.conversation.mapper;

import com.valbetix.conversation.entity.ArchiveMessage;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 归档消息 Mapper
 */
@Mapper
public interface ArchiveMessageMapper extends BaseMapper<ArchiveMessage> {

    /**
     * 获取外部联系人最新一条消息（跨会话）
     */
    @Select("SELECT * FROM archive_messages WHERE (from_user = #{userId} OR to_user LIKE CONCAT('%', #{userId}, '%')) AND corp_id = #{corpId} AND content IS NOT NULL AND content != '' ORDER BY msgtime DESC LIMIT 1")
    ArchiveMessage selectLastMessage(@Param("userId") String userId,
                                     @Param("corpId") String corpId);
}
