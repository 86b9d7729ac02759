/*
 * Wraps each method carrying RedisLock in an around-advice: it evaluates the key expression over
 * the call's arguments, makes one non-blocking SET NX with a random token and a fixed expiry, and
 * runs the method only if that succeeds. Afterwards it always runs a compare-and-delete script.
 * There is no retry and no wait, so contention reaches the caller as an exception before the
 * method body starts.
 */
package com.calnelor.redis.lock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

/**
 * Takes the lock of {@link RedisLock} with SET NX and an expiry before the method runs and
 * releases it afterwards. The expiry frees a lock whose holder died.
 */
@Aspect
@Component
public class RedisLockAspect {
    private static final Logger logger = LoggerFactory.getLogger(RedisLockAspect.class);

    /**
     * A method that runs longer than this loses the lock to expiry, and another call can then take
     * the same key while it is still running.
     */
    private static final Duration LOCK_EXPIRY = Duration.ofSeconds(30);

    // Deletes the lock only while it still holds this call's token, so a lock that expired and was
    // taken by another call is left alone.
    private static final RedisScript<Long> RELEASE_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    private final SpelExpressionParser parser = new SpelExpressionParser();
    private final StringRedisTemplate redisTemplate;

    public RedisLockAspect(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Around("@annotation(redisLock)")
    public Object lock(ProceedingJoinPoint joinPoint, RedisLock redisLock) throws Throwable {
        String lockKey = redisLock.lockPrefix() + evaluateKey(joinPoint, redisLock.key());
        // A fresh UUID for each call identifies this holder, so the release can tell its own lock
        // from one set by a later call.
        String token = UUID.randomUUID().toString();
        Boolean locked = redisTemplate.opsForValue().setIfAbsent(lockKey, token, LOCK_EXPIRY);
        // setIfAbsent can answer null, for example inside a pipeline or transaction, so anything
        // but TRUE counts as busy.
        if (!Boolean.TRUE.equals(locked)) {
            logger.info("lock busy: {}", lockKey);
            throw new IllegalArgumentException("操作正在处理中, 请稍后重试(" + lockKey + ")");
        }
        try {
            return joinPoint.proceed();
        } finally {
            // Runs whether proceed returns or throws; an exception from the script itself would
            // replace the method's own.
            redisTemplate.execute(RELEASE_SCRIPT, Collections.singletonList(lockKey), token);
        }
    }

    private String evaluateKey(ProceedingJoinPoint joinPoint, String key) {
        Object[] args = joinPoint.getArgs();
        String[] names = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
        StandardEvaluationContext context = new StandardEvaluationContext(args.length > 0 ? args[0] : null);
        for (int i = 0; i < args.length; i++) {
            context.setVariable(names[i], args[i]);
        }
        Expression expression = parser.parseExpression(key);
        // A null result becomes the text "null", so every call with a null key value shares the
        // lock prefix + "null".
        return String.valueOf(expression.getValue(context));
    }
}
