package com.e1c.mobile;

/**
 * Implemented by the views that the engine creates and hands to {@link App#show(IView)}.
 */
public interface IView {
}
