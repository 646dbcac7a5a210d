/*
 * Measures wall-clock time since creation or the last reset and reports it as labelled text,
 * either returned or printed to standard output in an ANSI colour. The single start timestamp is
 * the only timing state. Every get and print call reads the elapsed time against it, and the
 * AndReset variants restart it right after reporting.
 */
package se.valtatix.commons.debug;

public class DebugTimer
{
	private static final String ANSI_RESET = "\u001B[0m";
	public static final String DEFAULT_TIMER_NAME = "DebugTimer";
	
	/**
	 * Start timestamp in epoch milliseconds, not a duration.
	 */
	private long millis;
	private String name;
	private AnsiColor color;
	
	// ---- CREATE ----
	
	public static DebugTimer create() {
		return new DebugTimer();
	}
	
	public static DebugTimer create(String name) {
		return new DebugTimer(name);
	}
	
	public static DebugTimer create(String name, AnsiColor color) {
		return new DebugTimer(name, color);
	}
	
	private DebugTimer()
	{
		this(DEFAULT_TIMER_NAME, AnsiColor.GREEN);
	}
	
	private DebugTimer(String name)
	{
		this(name, AnsiColor.GREEN);
	}
	
	public DebugTimer(String name, AnsiColor color)
	{
		this.name = name;
		this.color = color;
		// Starts timing at construction, so a new timer reads close to 0 ms.
		reset();
	}
	
	public long millis()
	{
		return System.currentTimeMillis() - millis;
	}
	
	public void reset() 
	{ 
		millis = System.currentTimeMillis(); 
	}
	
	public void print()
	{
		String toPrint = get();
		
		// The colour's toString yields its escape code, and ANSI_RESET after the text restores the
		// terminal's normal colour.
		System.out.println(String.format("%s%s%s", color, toPrint, ANSI_RESET));
	}
	
	public void print(String message)
	{
		String toPrint = get(message);
		
		System.out.println(String.format("%s%s%s", color, toPrint, ANSI_RESET));
	}
	
	public void printAndReset()
	{
		print();
		// Reset runs after printing, so the time spent printing falls in neither interval.
		reset();
	}
	
	public void printAndReset(String message)
	{
		print(message);
		reset();
	}
	
	public String get()
	{
		long millisWhenCalled = millis();
		// Example: a timer started at 1000 and read at 1250 gives "[DebugTimer: 250 ms]" under the
		// default name.
		return String.format("[%s: %d ms]", name, millisWhenCalled);
	}
	
	public String get(String message)
	{
		long millisWhenCalled = millis();
		return String.format("[%s (%s): %d ms]", name, message, millisWhenCalled);
	}
	
	public String getAndReset()
	{
		String get = get();
		reset();
		return get;
	}
	
	public String getAndReset(String message)
	{
		String get = get(message);
		reset();
		return get;
	}
	
	@Override
	public String toString()
	{
		return get();
	}
	
	// -------------------------------------------------------------------------------------
	//
	// ::: Enumerations. :::
	//
	// -------------------------------------------------------------------------------------

	public enum AnsiColor 
	{
		BLACK ("\u001B[30m"),
		RED ("\u001B[31m"),
		GREEN ("\u001B[32m"),
		YELLOW ("\u001B[33m"),
		BLUE ("\u001B[34m"),
		PURPLE ("\u001B[35m"),
		CYAN ("\u001B[36m"),
		WHITE ("\u001B[37m");
		
        private String value;

        AnsiColor(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return value; 
        }		
	}
	
}
