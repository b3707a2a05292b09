/*
 * A Callable holding one string set by SetInput; its own call ignores the string and returns null.
 */
package com.dorberia.library;

import java.util.concurrent.Callable;

public class CallableWithString implements Callable<Void>{
	protected String input;
	
	public void SetInput(String inputStr)
	{
		input = inputStr;
	}
	
	@Override
    public Void call() {
        return null;
    }

}
