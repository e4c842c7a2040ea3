/*
 * Keeps one shared set of Kerberos debug categories and prints messages, byte dumps and exceptions
 * only for the categories that are enabled. The set is a static BitSet filled once at class load:
 * a configuration string from a privileged action is split into tokens, and each recognized token
 * switches on a category bit. Each instance adds its own prefix after a per-category prefix, while
 * set and unset change the shared bits for every instance. All message text comes from two static
 * tables built by the XOR helpers at the end, and these tables must be initialized before the
 * static block that parses the configuration.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug 
{
    /**
     * Category numbers double as BitSet indexes and as indexes into prefixes. ALL and OFF are
     * control values: the String and byte[] forms of out drop messages tagged with them. LAST
     * bounds the range that isValidFlag accepts.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    /**
     * One more than LAST, so bits 0 through 13 fit; index 0 is never used as a category.
     */
    private static final int flagCount = 14;

    /**
     * Shared by all instances. Reset paths replace the whole BitSet rather than clearing it, so
     * code must read the field again instead of holding on to a reference.
     */
    private static BitSet flags;
    private static String config;
    private static String usage;
    /**
     * Text returned by toString; it changes only when updateDescription runs, so it can lag behind
     * set and unset.
     */
    private static String description;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String prefix;

	static 
	{
		// Must run before the static block below, which parses into this set; Java runs static
		// initializers in textual order.
		flags = new BitSet(flagCount);
	}

	/**
	 * Thirty-eight entries referenced by fixed index in the methods below; reordering them changes
	 * which text each method prints or which config token it matches.
	 */
	private static final String strings[] = {
		fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
		};
	/**
	 * One entry per index 0 to 13, looked up with the flag number, so a flag above 13 fails here
	 * with an out-of-bounds error.
	 */
	private static final String prefixes[] = {	
		fromXorChars(toXorChars(""))	, 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars(""))
	};

    static 
    {
        String usageText = fromXorChars(toXorChars(""));
        try 
        {
            usage = usageText;
            DebugConfigAction configAction = new DebugConfigAction();
            // The configuration text is whatever DebugConfigAction returns when run inside
            // doPrivileged; a null result leaves debugging off in parseConfig.
            config = (String)AccessController.doPrivileged(configAction);
            parseConfig();
        	updateDescription();
        } 
 		catch (Exception e) 
        {
            // On any exception while reading or parsing, the error is printed, KDC becomes the
            // only added category and the configuration text is dropped.
            System.err.println(fromXorChars(toXorChars(""))+ e.toString());
            
            flags.set(KDC);
            
            config = null;
        }
    }

    public Krb5Debug() 
    {
        this(null);
    }

    public Krb5Debug(String prefix) 
    {
        // A null prefix becomes empty, so the output methods can concatenate it directly.
        if(prefix!=null)this.prefix=prefix;
        else this.prefix="";
    }
    
    public void out(int flag, String message) 
    {
        // ALL and OFF are switches, not message categories, so messages tagged with them are
        // dropped.
        if(OFF==flag||flag==ALL) return;
        
        try 
        {
            // Printed when the flag's own bit or the ALL bit is set.
            if (on(flag)) 
            {
                String debugMsg = 
                	this.prefix==null?
                			prefixes[flag] + message:
                			prefixes[flag] + this.prefix + message;
                System.out.println(debugMsg);
                System.out.flush();
            } 
            else return;
        } 
        catch (Exception e) 
        {
            // Example: with ALL on, flag 14 passes on() but prefixes[14] throws, so this prints
            // the error, clears every category and refreshes the description; a negative flag
            // fails earlier inside BitSet.get.
            System.out.println(	strings[1]+ e.toString()	);
            
            flags = new BitSet(flagCount);
            
            updateDescription();
        }
    }
    public void out(int flag, byte[] bytes) 
    {
        if(OFF==flag||ALL==flag) return;
        
        try
        {
            if(on(flag))
            {
            	String debugMsg ;
            	// A null array is reported with fixed text instead of a dump.
            	if (bytes == null)
            	{
            		debugMsg = 
                    	this.prefix==null?
                    			prefixes[flag] + strings[22]:
                    			prefixes[flag] + this.prefix + strings[22];
            	} 
            	else 
            	{
                    // The dump comes from HexDumpEncoder and may span several lines.
                    String hexDump = this.hexEncoder.encodeBuffer(bytes);
                	debugMsg = 
                    	this.prefix==null?
                    			prefixes[flag] + hexDump:
                    			prefixes[flag] + this.prefix + hexDump;
            	}
            	System.out.println(debugMsg);
                System.out.flush();
            }
            else return;
        }
        catch(Throwable localThroweable)
        {
            // Unlike the other output methods, any Throwable lands here, and all categories are
            // switched off without printing anything.
            flags=new BitSet(flagCount);
            
            updateDescription();
        }        	
    }
    /**
     * The label is not used; the call behaves the same as out(flag, bytes).
     */
    void logBytes(int flag, byte[] bytes, String label)
    {
        out(flag,bytes);
    }

    /**
     * True when any bit from 1 or 3 to 13 is set. The OFF bit alone, as parseConfig sets it for a
     * missing configuration, counts as off.
     */
    public static boolean on() 
    {
        if (flags.get(ALL)) return true;
        if (flags.get(KDC)) return true;
        if (flags.get(CCACHE)) return true;
        	
        if (flags.get(CONFIG)) return true;
        if (flags.get(EXCEPTION)) return true;
        
        if (flags.get(CRYPTO)) return true;

        if (flags.get(AS)) return true;
        	
        if (flags.get(TGS)) return true;
        	
        if (flags.get(KTAB)) return true;

        if (flags.get(RCACHE)) return true;
        
        if (flags.get(UTIL)) return true;
        if (flags.get(TOOL)) return true; 
        
        return false;
    }


    public static boolean on(int flagVal) 
    {
        // A negative index makes BitSet.get throw IndexOutOfBoundsException, which the output
        // methods catch.
        return (flags.get(flagVal) || flags.get(ALL));
    }


    /**
     * OFF swaps in an empty set; values outside 1 to 13 are ignored without error.
     */
    public synchronized void set(int flagVal) 
    {
        if (flagVal == OFF) 
        {
            flags = new BitSet(flagCount);
        }
        else if(isValidFlag(flagVal)) 
        {
            flags.set(flagVal);
        }
    }
    private boolean isValidFlag(int flagVal)
    {
    	return (flagVal >= ALL && flagVal <= LAST);
    }

    public void unset(int flagVal) 
    {
        if (flagVal == OFF) 
            return;
        
        // Unsetting ALL clears every category, not just the ALL bit; OFF has nothing to unset.
        if (flagVal == ALL) 
            flags = new BitSet(flagCount);
        
        else if(isValidFlag(flagVal)) 
            flags.clear(flagVal);
    }
    
    
    @Override
    public String toString() 
    {
        return description;
    }
    
    /**
     * Builds the toString text from the current bits: one fixed text for ALL, another when nothing
     * is on, and otherwise one piece per enabled category in the order below, which differs from
     * the order of the constants.
     */
    private static synchronized void updateDescription() 
    {
        String base =  strings[27]   ;
        
        if (flags.get(ALL)) 
        {
            description =base	+strings[26];
            
        } 
        else if (!on()) 
        {
            description =base	+strings[25];
            
        } 
        else 
        {
            StringBuffer buf = new StringBuffer(base);	
            
            if (flags.get(KDC)) buf.append(strings[24]);
            
            if (flags.get(CONFIG)) buf.append(strings[37]);
            if (flags.get(EXCEPTION)) buf.append(strings[36]);
            
            if (flags.get(CCACHE)) buf.append(strings[35]);
            if (flags.get(AS)) buf.append(strings[34]);
            
            if (flags.get(TGS)) buf.append(strings[33]);
            
            if (flags.get(CRYPTO))  buf.append(strings[32]);
            
            if (flags.get(KTAB))  buf.append(strings[31]);
            if (flags.get(RCACHE)) buf.append(strings[30]);
            
            if (flags.get(UTIL)) buf.append(strings[29]);
            if (flags.get(TOOL)) buf.append(strings[28]);
            
            // A trailing space left by the last piece is turned into the closing bracket.
            int len = buf.length();
            if (buf.charAt(len - 1)== ' ') buf.setCharAt(len - 1, ']');
            else buf.append("");
            
            description = buf.toString();
            
        }
    }


    public void out(int flag, Exception exception) 
    {
        if (exception == null) return;

        try 
        {
            // An exception tagged EXCEPTION prints even when no category is enabled, and this form
            // adds no prefix.
            if (flag == EXCEPTION||Krb5Debug.on(flag)) 
            {   
                System.out.println(exception.toString());
                System.out.flush();
            }
            else return;
            
        } 
        catch (Exception e) 
        {
            System.out.println(strings[0]+ e.toString());
            
            flags = new BitSet(flagCount);
            
            updateDescription();
        }
        
    }

    public void exception(int flag, Exception exception) 
    {
        if (exception == null) return;
        
        try 
        {
            if (flag == EXCEPTION ||Krb5Debug.on(flag)) 
            {   
            	// Only the prefixes go on this line; the stack trace that follows is written to
            	// System.err by printStackTrace.
            	String debugMsg =
         
            		this.prefix==null ? 
            		prefixes[flag]: 
            		prefixes[flag] +this.prefix; 
                
                System.out.println(debugMsg);
                exception .printStackTrace();
                System.out.flush();
            }
            else return;
            
        } 
        catch (Exception e) 
        {
            System.out.println(strings[23]+ e.toString());
            
            flags = new BitSet(flagCount);
            
            updateDescription();
            
        }
        
    }
   
    /**
     * Called once from the static block. Tokens are matched case-insensitively, and unknown tokens
     * are skipped.
     */
    private static void parseConfig() 
    {
        // no configuration: debugging stays off
        if (config == null) 
        {
            // The OFF bit keeps the set non-empty, and the early return skips the KDC default at
            // the end.
            flags.set(OFF);
            return;
        } 
        else 
        {
            StringTokenizer tokens = 
                new StringTokenizer(config, strings[15]);
            
            while (tokens.hasMoreTokens()) 
            {
                String configToken = tokens.nextToken();
                
                // This token and the ALL token both stop the scan, so later tokens are not read.
                if (configToken.equalsIgnoreCase(strings[14])) 
                {
                    // turn off Krb5Debug and ignore everthing
                    flags = new BitSet(flagCount);
                    
                    break;
                } 
                else if (configToken.equalsIgnoreCase(strings[13])) 
                {
                    flags.set(ALL);
                    
                    break;
                } 
                else if (configToken.equalsIgnoreCase(strings[12])) 
                {
                    flags.set(KDC);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[11])) 
                {
                    flags.set(CCACHE);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[10])) 
                {
                    flags.set(AS);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[9])) 
                {
                    flags.set(TGS);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[8])) 
                {
                    flags.set(CRYPTO);
                } 
                else if (configToken.equalsIgnoreCase(strings[7])||configToken.equalsIgnoreCase(strings[6])) 
                {
                    flags.set(CONFIG);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[5])) 
                {
                    flags.set(KTAB);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[4])|| configToken.equalsIgnoreCase(strings[3])) 
                {
                    flags.set(EXCEPTION);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[2])) 
                {
                    flags.set(RCACHE);
                    
                } 
                else if (configToken.equalsIgnoreCase(strings[21])) 
                {
                    flags.set(UTIL);
                   
                } 
                else if (configToken.equalsIgnoreCase(strings[20])||configToken.equalsIgnoreCase(strings[19])) 
                {
                    flags.set(TOOL);
                } 
                else if (configToken.equalsIgnoreCase(strings[18])|| configToken.equalsIgnoreCase(strings[17])|| configToken.equalsIgnoreCase("")|| configToken.equalsIgnoreCase(strings[16])) 
                {
                    // These tokens print the usage text and end the whole JVM with status 0 while
                    // the class is still loading.
                    System.out.println(usage);
                    
                    System.out.flush();
                    
                    System.exit(0);
                } 
            }
        }
        
        // Example: a configuration made only of unrecognized tokens sets no bit, so KDC is
        // switched on as the default.
        if (flags.isEmpty()) 
        {
            flags.set(KDC);
            
        }
       
    }

    /**
     * Strings of zero or one character have each character XORed with 25; longer strings are
     * returned unchanged. The array comes from toCharArray, so fromXorChars may change it in
     * place.
     */
    private static char [] toXorChars(String text) 
    {
    	final int lofmagicXorChars = 2;
    	
        char[] temp;
        int mod1 = length(temp = text.toCharArray());
        if(mod1<lofmagicXorChars)
        {
        	while(!(--mod1<0))
            	temp[mod1]^=25;
        }
        
        return temp;
    }
    private static int length(char []chars)
    {
    	return chars.length;
    }
    private static String fromXorChars(char[] chars)
    {
    	// Each character is XORed with a table entry chosen by its position modulo 5; for example,
    	// position 7 uses entry 2.
    	for(int x=0;x<length(chars)  ;x++)
        	chars[x]^=MagicIndex(x);
        	
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
        	
    }
    private static int MagicIndex(int index)
    {
    	// The seed is zero, so XORing with it leaves the table entry unchanged.
    	int seed=0x0;
    	int []ind={0x44,0xf,0x01,0x78,25};
    	int toRet=index%ind.length;
        return seed^ind[toRet];
    	
		
    }
}
