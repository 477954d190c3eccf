/*
 * Callback that receives a weight reading as a float value.
 */
package com.lannelix.lannelix;

public interface SkaleInterface {

    void onWeight(float value);
}
