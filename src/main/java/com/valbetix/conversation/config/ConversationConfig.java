/*
 * Declares the Redis template and the RabbitMQ queue that the conversation code uses. Keys and
 * values both go through the string serializer, so any value written must already be a String,
 * such as JSON produced beforehand.
 */
package com.valbetix.conversation.config;

import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
public class ConversationConfig {

    /**
     * 键和值都按字符串存取，上下文消息以 JSON 字符串存入 Redis
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(RedisSerializer.string());
        template.setValueSerializer(RedisSerializer.string());
        return template;
    }

    /**
     * 归档消息队列，启动时声明
     */
    @Bean
    public Queue archiveNewMessageQueue() {
        // The tests publish archive events under this exact name, so the two must match.
        return new Queue("archive.new_message.queue");
    }
}
