/*
 * Declares an empty final class with no fields or methods.
 */
package com.app.tonosparawhatsapp;

public final class FeedConstants
{
}
