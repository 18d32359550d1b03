package com.flurry.android;

/**
 * Stand-in for the analytics agent's session listener: {@link #a} runs when a session starts.
 */
public interface b {
    void a();
}
