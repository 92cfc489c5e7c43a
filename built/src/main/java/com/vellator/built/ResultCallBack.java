package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

/**
 * {@link ResultCallBack} is an abstract class, SDK implements this to provide the response based on {@link BuiltConstant.BuiltResponseType} having success and failure.
 */

public abstract class ResultCallBack {
	/**
	 *  will be called on failure of the API call, like any exception or data error.
	 * @param responseType
	 * @param builtError
	 */
	abstract void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError builtError);
	/**
	 * will be called always.
	 * */
	abstract void always();
}
