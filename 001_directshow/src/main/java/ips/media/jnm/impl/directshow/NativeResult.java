package ips.media.jnm.impl.directshow;

import unnamed.NativeMediaResult;

/**
 * Result of a native call, an HRESULT.
 */
public class NativeResult implements NativeMediaResult
{
	private final int code;

	private NativeResult(int code)
	{
		this.code = code;
	}

	public static NativeResult create(int code)
	{
		return new NativeResult(code);
	}

	/**
	 * A negative HRESULT is a failure.
	 */
	public boolean isError()
	{
		return code < 0;
	}

	@Override
	public String toString()
	{
		return String.format("HRESULT 0x%08X", code);
	}
}
