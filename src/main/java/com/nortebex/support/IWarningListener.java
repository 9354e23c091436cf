/*
 * One callback per warning; WarningChain implements it by appending each one.
 */
package com.nortebex.support;

// Receives the warnings of a connection or statement
public interface IWarningListener
{
    void postWarning(Warning warning);
}
