package net.telvavel.android.utils;

import android.util.Log;

/* This is a simple useful class which helps logging with android in an inline
 * way.
 * Note that is concrete methods are void and do not return any value 
 */
public class MyLog {
    private static final String COLON_SEPARATOR = ": ";
    
	private static final String TAG = "AutoAppSort";
	private static final int STACK_TRACE_INDEX_START = 3; /* This is the start index to explore from stack trace elements */ 
	
	/**
	 * Only eFlag and sFlag start true; the other flags default to false, so i, d, w and v write
	 * nothing unless a flag is changed.
	 */
	private static boolean iFlag, dFlag, wFlag, eFlag = true, vFlag, sFlag = true; 
	// Indicate log levels (i):info/(d):debug/(w):warning/(e):error/(v):verbose
	
	public static final void i(String who, String msg){
		if(iFlag)
			Log.i(TAG, who + COLON_SEPARATOR + msg);
	}
	public static final void d(String who, String msg){
		if(dFlag)
			Log.d(TAG, who + COLON_SEPARATOR + msg);
	}
	public static final void w(String who, String msg){
		if(wFlag)
			Log.w(TAG, who + COLON_SEPARATOR + msg);
	}
	public static final void e(String who, String msg){
		if(eFlag)
			Log.e(TAG, who + COLON_SEPARATOR + msg);
	}
	public static final void v(String who, String msg){
		if(vFlag)
			Log.v(TAG, who + COLON_SEPARATOR + msg);
	}

	public static final void s(String who, String msg){
		// s writes at verbose priority like v, but it is gated by sFlag, which is on by default.
		if(sFlag)
			Log.v(TAG, who + COLON_SEPARATOR + msg);
	}

	/* This method dumps current stack elements into logcat for debugging */
	public static final void dumpStack(String who) {
		StackTraceElement[] stE = Thread.currentThread().getStackTrace();
		StringBuilder str = new StringBuilder();
		
		str.append("----- Dumping current stack ------\n");
		// Entries before STACK_TRACE_INDEX_START are skipped. A shorter array just yields an empty
		// dump.
		for(int i = STACK_TRACE_INDEX_START; i < stE.length; i++){
			final StackTraceElement el = stE[i];
			// Each frame becomes a line such as "\tcom.example.Foo.bar: 42".
			str.append('\t').append(el.getClassName()).append('.').append(el.getMethodName()).append(COLON_SEPARATOR).append(el.getLineNumber()).append('\n');
		}
		str.append("----- End dumping current stack -----\n");
		// The dump goes through d, so nothing appears while dFlag is false.
		d(who, str.toString());	
	}
}
