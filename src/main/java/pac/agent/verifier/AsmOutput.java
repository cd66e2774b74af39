/*
 * Routes verifier messages for one method either to standard output or to an in-memory
 * StringBuffer, chosen by the target passed to the constructor. Every print and println call first
 * prints a one-time header naming the class, its superclass and the method, so the header always
 * comes before the first message. The debug-level bit masks declared here are tested against the
 * QUIET flag and against zero to decide whether headers are written. A static copy of the most
 * recent target lets callers ask whether buffered output is in use without holding an instance.
 */
package pac.agent.verifier;

public class AsmOutput
{
	public static boolean DO_TYPE_CHECKING = true;
	public static boolean	READ_CLASS_RELATION  = true;
	// Mask values for config field
	public static final int OUTPUT_TO_STDOUT = 0x0001;
	public static final int OUTPUT_TO_BUFFER = 0x0002;
	/**
	 * Static, so usingBufferedOutput tells the target of the instance made last.
	 */
	private static int outputTarget;
	/**
	 * Print methods test only for OUTPUT_TO_STDOUT; any other value sends text to buf.
	 */
	private final int target;
	// For calling verifier
	public static final int SHOW_BRANCH_INSTRUCTIONS_ORIGINAL_LABELS = 0x0001;
	public static final int SHOW_BRANCH_INSTRUCTIONS_SIMPLE_LABELS = 0x0002;
	public static final int SHOW_BRANCHED_TO_INSTRUCTIONS = 0x0004;
	public static final int SHOW_EXCEPTION_BLOCKS = 0x0008;
	public static final int SHOW_TRAVERSAL_ON_ERR = 0x0010;
	public static final int SHOW_ALL_INSTRUCTIONS = 0x0020;
	public static final int SHOW_RANDOM_WALK = 0x0040;
	public static final int SHOW_MERGED_STACK = 0x0080;
	public static final int SHOW_MERGED_LOCAL_VARS = 0x0100;
	public static final int NO_VISITATIONS = 0x0200;
	public static final int NO_VERIFICATION = 0x0400;
	public static final int ALTER_BYTE_CODE = 0x0800;
	public static final int TRACK_ANDROID_RSRC_TAINT = 0x1000;
	public static final int TRACK_ANDROID_FIELDS = 0x2000;
	public static final int TRACK_TAINT_DISPLAY_ALL = 0x4000;
	public static final int TRACK_TAINT_DISPLAY_TRAVERSALS = 0x8000;
	public static final int TRACK_TAINT_CREATE_GOLD = 0x10000;
	public static final int QUIET = 0x20000;
	public static final int TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE = 0x40000;
	public static final int TURN_OFF_CLASS_RELATIONS = 0x80000;
	
	private boolean alreadyPrintedHeaders = false;
	
	// Set in the constructor 
	private final String className;
	private final String superName;
	private final String methodName, method_desc;
	private final int 	debugLevel;
	private StringBuffer buf;
	
	public AsmOutput(String className, String superClassName, String methodName, 
		String methodDescr, int target, int debugLvl)
	{
		this.className = className;
		this.superName = superClassName;
		this.methodName = methodName;
		this.method_desc = methodDescr;
		this.debugLevel = debugLvl;

		alreadyPrintedHeaders = false;
		// Each new instance overwrites the shared static target.
		outputTarget = this.target = target;
		// buf exists only for OUTPUT_TO_BUFFER; otherwise getErrBuf returns null.
		if(target == OUTPUT_TO_BUFFER)
		{
			buf = new StringBuffer();
		}
	}

	public boolean alreadyPrintedHeaders()
	{
		return alreadyPrintedHeaders;
	}
	
	public static boolean usingBufferedOutput()
	{
		return outputTarget == OUTPUT_TO_BUFFER;
	}
	
	public StringBuffer getErrBuf()
	{
		return buf;
	}
	
	private void possiblyPrintHeaders()
	{
		if(!alreadyPrintedHeaders)
		{
			// Set before printing so the nested println calls below do not re-enter this block.
			alreadyPrintedHeaders = true;
			// A debugLevel of 0x20080 has QUIET set and prints no header; the flag still becomes
			// true, so headers are never tried again.
			if ((debugLevel & QUIET) == 0 && debugLevel > 0)
			{
				println("Verifier message");
				println("Class " + className + " extends " + superName);
				println("Method name: " + methodName + " " + method_desc);
			}
			
		}
	}
	
	public void print(String s)
	{
		possiblyPrintHeaders();
		if(target == OUTPUT_TO_STDOUT)
		{
			System.out.print(s);
		}
		else // OUTPUT_TO_BUFFER
		{
			buf.append(s);
		}
	}
	
	public void println()
	{
		possiblyPrintHeaders();
		if(target == OUTPUT_TO_STDOUT)
		{
			System.out.println();
		}
		else // OUTPUT_TO_BUFFER
		{
			buf.append("\n");
		}
	}
	
	public void println(String s)
	{
		possiblyPrintHeaders();
		if(target == OUTPUT_TO_STDOUT)
		{
			System.out.println(s);
		}
		else // OUTPUT_TO_BUFFER
		{
			buf.append(s);
			buf.append("\n");
		}
	}
	
	/**
	 * Static and ignores any instance target: it always writes to standard output.
	 */
	public static void SystemOutPrintln(String message, int debugLevel)
	{
		if (debugLevel > 0)
		{
			if ((debugLevel & QUIET) == 0)
			{	// print output
				System.out.println(message);
			}
		}
	}
}
