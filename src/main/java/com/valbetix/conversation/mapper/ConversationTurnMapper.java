package com.valbetix.conversation.mapper;

import com.valbetix.conversation.entity.ConversationTurn;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * 会话回合表 Mapper
 */
@Mapper
public interface ConversationTurnMapper extends BaseMapper<ConversationTurn> {
}
