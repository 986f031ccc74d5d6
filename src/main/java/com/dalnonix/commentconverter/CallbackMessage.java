package com.dalnonix.commentconverter;

/**
 * Receives the result of an asynchronous call. S is the success value's type and F the failure's.
 */
public interface CallbackMessage<S, F> {
	public void sendMessageSuccess(S result);
}
