/*
 * Checks that a TokenBucket never holds more than its capacity through consume, refill, refund and
 * reconfigure.
 */
package com.calnonix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TokenBucketTest {
    @Test
    void refillRefundAndReconfigureStayWithinCapacity() {
        TokenBucket bucket = new TokenBucket(0.1, 2);
        assertTrue(bucket.tryConsume(2));
        for (int i = 0; i < 10; i++) bucket.refill();
        assertTrue(bucket.tryConsume(1.0));
        assertFalse(bucket.tryConsume(0.5));
        // Refunding 5 fills only to the capacity of 2. Lowering the capacity to 1 trims the
        // balance, and raising it to 4 adds no tokens.
        bucket.refund(5);
        assertEquals(2, bucket.available());
        bucket.reconfigure(1, 1);
        assertEquals(1, bucket.available());
        bucket.reconfigure(1, 4);
        assertEquals(1, bucket.available());
    }
}
