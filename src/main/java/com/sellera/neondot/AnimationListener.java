/*
 * Callback interface for the start, each step and the end of an animation.
 */
package com.sellera.neondot;

public interface AnimationListener {
    void OnAnimate();
    void OnAnimationStart();
    void OnAnimationEnd();
}
