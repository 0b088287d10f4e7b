/*
 * Checks that TimingWheel.takeDue honours its limit by pushing extra due nodes to the next tick,
 * and holds back nodes due in a later round.
 */
package com.calnonix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimingWheelTest {
    @Test
    void dueNodesPastTheLimitSlipOneTickAndLaterRoundsWait() {
        TimingWheel<String> wheel = new TimingWheel<>(4);
        wheel.schedule("a", 1, 1);
        wheel.schedule("b", 1, 2);
        wheel.schedule("later", 5, 3);
        // With a limit of 1, only "a" is taken at tick 1. "b", also due then, reappears at tick 2
        // with its token 2, and "later" waits until tick 5.
        assertEquals("a", wheel.takeDue(1, 1).getFirst().key());
        TimingWheel.Node<String> slipped = wheel.takeDue(2, 5).getFirst();
        assertEquals(2, slipped.token());
        assertEquals(2, slipped.dueTick());
        assertEquals(0, wheel.takeDue(1, 5).size());
        assertEquals("later", wheel.takeDue(5, 5).getFirst().key());
    }
}
