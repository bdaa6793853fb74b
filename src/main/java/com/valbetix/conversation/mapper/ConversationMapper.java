package com.valbetix.conversation.mapper;

import com.valbetix.conversation.entity.Conversation;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * 会话主表 Mapper
 */
@Mapper
public interface ConversationMapper extends BaseMapper<Conversation> {
}
