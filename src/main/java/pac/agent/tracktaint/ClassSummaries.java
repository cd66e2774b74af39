/*
 * Applies fixed taint summaries to calls into the listed JDK classes, so the analysis does not
 * step into those callees. classes_summary picks a per-class routine by the called class name, and
 * each routine moves taint between the call's receiver, its arguments and its return value.
 * Arguments are found on the merged operand stack at the call line by counting descriptor slots.
 * The return value is reached through the stack of the line that follows the call in parsed_asm.
 * All taint flows through Tracks.taint_all_parents_resource_tracking, and when a receiver was
 * loaded from a field, taint_self also asks Tracks to taint the related fields and reports a
 * "smart" result that becomes SUMMARY_TAINTED_NONPUBLIC_FIELD. The state is static:
 * init_ClassSummaries must run before classes_summary, and each classes_summary call stores its
 * call stack for the helpers it reaches.
 */
package pac.agent.tracktaint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.ParentTree;
import pac.agent.verifier.TypeElem;
import pac.agent.verifier.Utils;
import pac.agent.verifier.Visitations;

public class ClassSummaries 
{
	/**
	 * Set by init_ClassSummaries and read only in taint_self, which hands it to
	 * Tracks.possibly_taint_multiple_fields_2 when a receiver came from a field.
	 */
	private static Visitations visitations;
	/**
	 * Overwritten at the start of every classes_summary call, so taint_self always works with the
	 * call stack of the call being summarised.
	 */
	private static Tracks.CallStack callstack;
	/**
	 * Boxed numeric classes sent to Primitives_summary; Boolean and Character are left out because
	 * classes_summary tests each of them in its own branch.
	 */
	private static final HashSet<String> SUMMARY_PRIMITIVES = new HashSet<String> (Arrays.asList(new String[] 
														{"java/lang/Byte"  ,
														 "java/lang/Short" , 
														 "java/lang/Integer",
														 "java/lang/Float"  ,
														 "java/lang/Long"   ,
														 "java/lang/Double"}));
	
	private static String JAVA_LANG_STRING             = "java/lang/String";
	private static String JAVA_LANG_STRINGBUILDER      = "java/lang/StringBuilder";
	private static String JAVA_LANG_STRINGBUFFER       = "java/lang/StringBuffer";
	private static String JAVA_LANG_CHARSEQUENCE       = "java/lang/CharSequence";
	private static String JAVA_LANG_OBJECT             = "java/lang/Object";
	private static String JAVA_LANG_BOOLEAN            = "java/lang/Boolean";
	private static String JAVA_LANG_CHARACTER          = "java/lang/Character";
	private static String JAVA_LANG_URL                = "java/net/URL";
	private static String JAVA_LANG_STRINGTOKENIZER    = "java/util/StringTokenizer";
	private static String JAVA_LANG_MESSAGEFORMAT      = "java/text/MessageFormat";
	
	/**
	 * Groups the ten class names that classes_summary matches one at a time with equals.
	 */
	static HashSet<String>  OTHER_SUMMARY_CLASSES = new HashSet<String>   (Arrays.asList(new String[]
								   {JAVA_LANG_STRING,
										JAVA_LANG_STRINGBUILDER,
										JAVA_LANG_STRINGBUFFER,
										JAVA_LANG_CHARSEQUENCE,
										JAVA_LANG_OBJECT,
										JAVA_LANG_BOOLEAN,
										JAVA_LANG_CHARACTER,
										JAVA_LANG_URL,
										JAVA_LANG_STRINGTOKENIZER,
										JAVA_LANG_MESSAGEFORMAT}));
	/**
	 * Membership is an exact match on the internal class name with no superclass lookup, so a
	 * subclass not listed here falls through to SUMMARY_PROCEDE unless it is a descendant of one
	 * of the GUI text component classes. Iterator and ListIterator are listed, so their next and
	 * previous calls go through collection_summary.
	 */
	public final static HashSet<String> COLLECTION_SUMMARY_CLASSES = new HashSet<String> (Arrays.asList(new String[] 
														{"java/util/AbstractQueue"  ,
														 "java/util/AbstractSet" ,
														 "java/util/ArrayDeque"  ,
														 "java/util/ArrayList"   ,
														 "java/util/AbstractCollection"   ,
														 "java/util/AbstractList"  ,
														 "java/util/AbstractSequentialList"  ,
														 "java/util/Collection"   ,
														 "java/util/Deque"       ,
														 "java/util/HashSet"     ,
														 "java/util/Iterator"    ,
														 "java/util/LinkedHashSet" ,
														 "java/util/LinkedList"  ,
														 "java/util/List"        ,
														 "java/util/ListIterator",
														 "java/util/NavigableSet",
														 "java/util/PriorityQueue",
														 "java/util/Queue"        ,
														 "javax/management/relation/RoleList",
														 "javax/management/relation/RoleUnresolvedList",
														 "java/util/Set"          ,
														 "java/util/SortedSet"    ,
														 "java/util/Stack"        ,
														 "java/util/TreeSet"      ,
														 "java/util/Vector"       ,
														 "java/util/concurrent/ArrayBlockingQueue",
														 "java/util/concurrent/BlockingQueue" ,
														 "java/util/concurrent/ConcurrentLinkedQueue",
														 "java/util/concurrent/ConcurrentSkipListSet" ,
														 "java/util/concurrent/CopyOnWriteArrayList",
														 "java/util/concurrent/LinkedBlockingDeque" ,
														 "java/util/concurrent/LinkedBlockingQueue",
														 "java/util/concurrent/PriorityBlockingQueue",
														 "java/util/concurrent/SynchronousQueue" }));
    
    /**
     * Map-like classes handled by Map_summary, matched by exact name in the same way; Properties,
     * Hashtable and the handler contexts all share one set of method-name rules.
     */
    public final static HashSet<String> MAP_SUMMARY_CLASSES = new HashSet<String> (Arrays.asList(new String[] 
														{"java/util/Map",
														 "java/util/AbstractMap",
														 "java/util/ConcurrentHashMap",
														 "java/util/concurrent/ConcurrentSkipListMap",
														 "java/util/EnumMap",
														 "java/util/HashMap",
														 "java/util/LinkedHashMap",
														 "java/util/IdentityHashMap",
														 "java/util/TreeMap",
														 "java/util/WeakHashMap",
														 "java/util/jar/Attributes",
														 "java/security/AuthProvider",
														 "java/util/concurrent/ConcurrentHashMap",
														 "java/util/concurrent/ConcurrentMap",
														 "java/util/concurrent/ConcurrentNavigableMap",
														 "java/util/Hashtable",
														 "java/util/NavigableMap",
														 "java/util/Properties",
														 "java/util/SortedMap",
														 "java/awt/RenderingHints",
														 "javax/management/openmbean/TabularDataSupport",
														 "javax/script/Bindings",
														 "javax/script/SimpleBindings",
														 "javax/swing/UIDefaults",
														 "javax/xml/ws/handler/LogicalMessageContext",
														 "javax/xml/ws/handler/MessageContext",
														 "javax/xml/ws/handler/soap/SOAPMessageContext",}));
	
    /**
     * Buffer classes handled by Buffer_summary. Because matching is exact, each concrete
     * implementation class must be listed by its own internal name to be summarised.
     */
    private final static HashSet<String> BUFFER_SUMMARY_CLASSES = new HashSet<String>
	(Arrays.asList(new String[] 
	{"java/nio/Buffer",
	"java/nio/ByteBuffer",
	"java/nio/MappedByteBuffer"  ,
	"java/nio/CharBuffer",
	"java/nio/ByteBufferAsCharBufferB",
	"java/nio/ByteBufferAsCharBufferRB",
	"java/nio/ByteBufferAsCharBufferL"  ,
	"java/nio/ByteBufferAsCharBufferRL" ,
	"java/nio/DirectCharBufferS"   ,
	"java/nio/DirectCharBufferRS"  ,
	"java/nio/DirectCharBufferU"  ,
	"java/nio/DirectCharBufferRU" ,
	"java/nio/HeapCharBuffer",
    "java/nio/HeapCharBufferR",
    "java/nio/StringCharBuffer",
    "java/nio/DoubleBuffer",
    "java/nio/ByteBufferAsDoubleBufferB"  ,
    "java/nio/ByteBufferAsDoubleBufferRB",
    "java/nio/ByteBufferAsDoubleBufferL",
    "java/nio/ByteBufferAsDoubleBufferRL",
    "java/nio/DirectDoubleBufferS",
    "java/nio/DirectDoubleBufferU",
    "java/nio/HeapDoubleBuffer",
    "java/nio/FloatBuffer",
    "java/nio/ByteBufferAsFloatBufferB"   ,
    "java/nio/ByteBufferAsFloatBufferRB"  ,
    "java/nio/ByteBufferAsFloatBufferL"   ,
    "java/nio/ByteBufferAsFloatBufferRL"  ,
    "java/nio/DirectFloatBufferS",
    "java/nio/DirectFloatBufferRS",
    "java/nio/DirectFloatBufferU"  ,
    "java/nio/DirectFloatBufferRU" ,
    "java/nio/HeapFloatBuffer",
    "java/nio/IntBuffer",
    "java/nio/ByteBufferAsIntBufferB",
    "java/nio/ByteBufferAsIntBufferRB" ,
    "java/nio/ByteBufferAsIntBufferL", 
    "java/nio/ByteBufferAsIntBufferRL" , 
    "java/nio/DirectIntBufferS", 
    "java/nio/DirectIntBufferRS",
    "java/nio/DirectIntBufferU", 
    "java/nio/DirectIntBufferRU",
    "java/nio/HeapIntBuffer",
    "java/nio/LongBuffer",  
    "java/nio/ByteBufferAsLongBufferB",
    "java/nio/ByteBufferAsLongBufferRB" ,
    "java/nio/ByteBufferAsLongBufferL" ,
    "java/nio/ByteBufferAsLongBufferRL",
    "java/nio/DirectLongBufferS"  ,
    "java/nio/DirectLongBufferRS" ,
    "java/nio/DirectLongBufferU" ,
    "java/nio/DirectLongBufferRU",
    "java/nio/HeapLongBuffer",
    "java/nio/ShortBuffer",
    "java/nio/ByteBufferShortBufferB"  ,
    "java/nio/ByteBufferShortBufferRB",
    "java/nio/ByteBufferAsShortBufferL",
    "java/nio/ByteBufferAsShortBufferRL" ,
    "java/nio/DirectShortBufferS",
    "java/nio/DirectShortBufferRS",
    "java/nio/DirectShortBufferU"  ,
    "java/nio/DirectShortBufferRU" ,
    "java/nio/HeapShortBuffer"}));          																	
	/**
	 * This must run before classes_summary. The component branch there dereferences
	 * component_get_or_set_children, which stays null until this runs. It also needs ParentTree to
	 * be filled already, because the descendant set is computed only once.
	 */
	static void init_ClassSummaries(Visitations the_visitations)
    {
        // Only taint_self reads this, and only when the receiver of a summarised call came from a
        // field.
        visitations = the_visitations;
        // The null test means a second call keeps the descendant set from the first call instead
        // of recomputing it.
        if (ComponentGetSetText.component_get_or_set_children == null) 
            ComponentGetSetText.init_ComponentGetSetText();
    }
    /**
     * Summarises getText and setText calls on the GUI text component base classes and on every
     * class that ParentTree reports below them.
     */
    private static class ComponentGetSetText     
	{
        /**
         * Base classes whose descendants' names fill component_get_or_set_children.
         */
        final private static HashSet<String>  SUMMARY_COMPONENT_GET_TEXT_CLASSES = new HashSet<String>   (Arrays.asList(new String[]
                                   {"java/awt/TextComponent",
                                        "javax/swing/AbstractButton",
                                        "javax/swing/text/JTextComponent"}));
        private static HashSet<String>       component_get_or_set_children = null; //children of the components included in SUMMARY_COMPONENT_GET_TEXT_CLASSES
        private static void init_ComponentGetSetText()
        {
            // The set is built once per run; classes that reach ParentTree after this point are
            // not added to it.
            component_get_or_set_children = new HashSet<String>();
            HashSet<ParentTree.TreeNode> descendants = null;
            ParentTree.TreeNode base_node = null;
            for (String clazz_name : SUMMARY_COMPONENT_GET_TEXT_CLASSES)
            {
                // A base class that ParentTree does not know adds nothing, so the set may stay
                // empty, and then only the explicit class lists in classes_summary can match.
                base_node = ParentTree.findClassName(clazz_name);
                if (base_node == null)
                    continue;
                // A fresh set is used for each base; names reached from more than one base
                // collapse into one entry in the HashSet.
                descendants = new HashSet<ParentTree.TreeNode>();
                ParentTree.find_all_children_of_treenode(descendants,base_node);
                for (ParentTree.TreeNode child : descendants)
                {
                    // Reassigning the loop variable here does not affect the for-each iteration
                    // over the constant set.
                    clazz_name = child.get_className();
                    component_get_or_set_children.add(clazz_name);
                }
            }
        }
        /**
         * Returns true only when a setText(String...) call reports field-level propagation;
         * getText taints only the returned value and never sets the flag.
         */
        static boolean component_get_or_set_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
        {   
            boolean is_smart = false;
            // getText: the returned string takes the component's taint.
            if ("getText".equals(current_asmline.getMethodName()))
            {
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
            }
            else if (   "setText".equals(current_asmline.getMethodName())       &&
                        current_asmline.getDescriptor().startsWith("(Ljava/lang/String;"))
            {
                // setText: the component takes the string argument's taint. Overloads whose first
                // parameter is not a String are ignored.
                if (taint_self_with_p1(tracks,parsed_asm,current_asmline))
                    is_smart = true;
            }return is_smart;
        }
     }
    /**
     * The receiver takes the_p1's taint. The receiver is the slot at offset 1 and is read without
     * a taint check; the resource index, flags and source all come from the_p1. If the receiver
     * was loaded from a field and the_p1 is tainted, possibly_taint_multiple_fields_2 also taints
     * that field group, and its result is returned. Otherwise the method returns false.
     */
    private static boolean taint_self(Tracks tracks, TypeElem 
    								the_p1, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
    	boolean is_smart = false;
    	TypeElem this_typeElem = get_param_relative_to_last(1,current_asmline); 
    	tracks.taint_all_parents_resource_tracking(this_typeElem, null, the_p1.resource_index, current_asmline, the_p1, null, null,the_p1.isTainted,the_p1.isTainted_always);
    	if (this_typeElem.group_came_from_this_field != null && the_p1.get_isTainted())
    	{
    		is_smart = Tracks.possibly_taint_multiple_fields_2(visitations,this_typeElem.group_came_from_this_field,the_p1,the_p1.resource_index,callstack,current_asmline);
    	}return is_smart;
    }
    /**
     * Uses the tainted-only lookup for the first argument, so an untainted or empty slot returns
     * false and changes nothing.
     */
    private static boolean taint_self_with_p1(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
    	boolean is_smart = false;
    	TypeElem p1 = get_tainted_param_relative_to_last(0, current_asmline);
    	if (p1 == null) { return is_smart; }
    	is_smart = taint_self(tracks,p1,parsed_asm,current_asmline);
    	return is_smart;
    }
    /**
     * Reads the second-argument slot with the plain lookup, so taint_self runs even when that
     * element is untainted and simply passes on its flags. It returns false without acting only
     * when the slot is empty. Offset -1 is the second argument only when the first argument fills
     * one stack slot.
     */
    private static boolean taint_self_with_p2(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
    	boolean is_smart = false;
    	TypeElem p2 = get_param_relative_to_last(-1,current_asmline);
    	if (p2 == null) { return is_smart; }
    	is_smart = taint_self(tracks,p2,parsed_asm,current_asmline);
    	return is_smart;
    }
    /**
     * Third argument at offset -2, read with the tainted-only lookup; used for
     * ArrayBlockingQueue(int, boolean, Collection), Map.replace(K, V, V) and URL constructors.
     */
    private static boolean taint_self_with_p3(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
    	boolean is_smart = false;
    	TypeElem p = get_tainted_param_relative_to_last(-2, current_asmline);
    	if (p == null) { return is_smart; }
    	is_smart = taint_self(tracks,p,parsed_asm,current_asmline);
    	return is_smart;
    }
    /**
     * Fourth argument at offset -3, read with the tainted-only lookup; used only for URL(String,
     * String, int, String).
     */
    private static boolean taint_self_with_p4(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
    	boolean is_smart = false;
    	TypeElem p = get_tainted_param_relative_to_last(-3, current_asmline);
    	if (p == null) { return is_smart; }
    	is_smart = taint_self(tracks,p,parsed_asm,current_asmline);
    	return is_smart;
    }
    /**
     * The returned value takes the receiver's taint. The receiver is read with the tainted-only
     * lookup, so nothing happens when the receiver is not tainted.
     */
    private static void taint_tos_next_asmline_with_self(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
    	TypeElem this_param = get_tainted_param_relative_to_last(1, current_asmline);
        if (this_param != null)
        {
            taint_tos_next_asmline(tracks,this_param,this_param.resource_index,this_param.isTainted,this_param.isTainted_always,parsed_asm,current_asmline);
        }
    }
    /**
     * The returned value takes the first argument's taint. The plain lookup is enough here because
     * taint_tos_next_asmline checks the flags itself.
     */
    private static void taint_tos_next_asmline_with_p1(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        TypeElem p1 = get_param_relative_to_last(0, current_asmline);
        if (p1 != null)
        {
            taint_tos_next_asmline(tracks,p1,p1.resource_index,p1.isTainted,p1.isTainted_always,parsed_asm,current_asmline);
        }
    }
    /**
     * The p2 to p5 variants use offsets -1 to -4 with the tainted-only lookup, and they assume
     * every earlier argument fills one slot.
     */
    private static void taint_tos_next_asmline_with_p2(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        TypeElem p2 = get_tainted_param_relative_to_last(-1, current_asmline);
        if (p2 != null)
        {
            taint_tos_next_asmline(tracks,p2,p2.resource_index,p2.isTainted,p2.isTainted_always,parsed_asm,current_asmline);
        }
    }
    private static void taint_tos_next_asmline_with_p3(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        TypeElem p3 = get_tainted_param_relative_to_last(-2, current_asmline);
        if (p3 != null)
        {
            taint_tos_next_asmline(tracks,p3,p3.resource_index,p3.isTainted,p3.isTainted_always,parsed_asm,current_asmline);
        }
    }
    private static void taint_tos_next_asmline_with_p4(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        TypeElem p4 = get_tainted_param_relative_to_last(-3, current_asmline);
        if (p4 != null)
        {
            taint_tos_next_asmline(tracks,p4,p4.resource_index,p4.isTainted,p4.isTainted_always,parsed_asm,current_asmline);
        }
    }
    private static void taint_tos_next_asmline_with_p5(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        TypeElem p5 = get_tainted_param_relative_to_last(-4, current_asmline);
        if (p5 != null)
        {
            taint_tos_next_asmline(tracks,p5,p5.resource_index,p5.isTainted,p5.isTainted_always,parsed_asm,current_asmline);
        }
    }
    /**
     * The second argument takes the first argument's taint. format_summary uses this for overloads
     * such as MessageFormat.format(Object[], StringBuffer, FieldPosition), so the buffer takes the
     * array's taint.
     */
    private static void taint_p2_with_p1(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        TypeElem p1 = get_tainted_param_relative_to_last(0, current_asmline);
        if (p1 == null) { return; }
        // The target is read with the plain lookup because it receives taint rather than supplying
        // it.
        TypeElem p2 = get_param_relative_to_last(-1, current_asmline);
        tracks.taint_all_parents_resource_tracking(p2, null, p1.resource_index, current_asmline, p1, null, null,p1.isTainted,p1.isTainted_always);
    }
    /**
     * Chooses one source for the returned value from two candidates; at the call sites p1 is an
     * argument and p2 is usually the receiver. If only one candidate is non-null, it is used with
     * its own flags. If both are null, nothing happens.
     */
    private static void taint_tos_next_asmline_prefer_param1(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline,TypeElem p1,TypeElem p2)
    {
    	int resource_index = 0;
        TypeElem source;
    	if (p1 == null || p2 == null)
    	{
            if (p1 == null && p2 == null)
                return;
            else
            {
                source = (p1 == null) ? p2 : p1;
                resource_index = (p1 == null) ? p2.resource_index : p1.resource_index;
                taint_tos_next_asmline(tracks,source,resource_index,source.isTainted,source.isTainted_always,parsed_asm,current_asmline);
                return;
            }
        }
        // When both candidates are tainted, p1 is the source. Otherwise the tainted one is chosen,
        // and p1 is the fallback when neither is tainted.
        if (p2.get_isTainted() &&   p1.get_isTainted())
    	{
    		source = p1;
    		resource_index = p1.resource_index;
    	}
    	else
    	{
    		resource_index = p2.get_isTainted() ? p2.resource_index : p1.resource_index;
    		source = (p2.get_isTainted()) ? p2 : p1;
    	}
    	// The flags passed on are the OR of both candidates, so when neither is tainted or marked
    	// always, taint_tos_next_asmline does nothing. Example: concat on a tainted receiver with
    	// an untainted argument picks the receiver as source and passes isTainted true.
    	taint_tos_next_asmline(tracks,source,resource_index,p2.isTainted || p1.isTainted,p2.isTainted_always || p1.isTainted_always,parsed_asm,current_asmline);
    }
    
	/**
	 * Counts parameters, not stack slots. A nullary descriptor gives 0. Otherwise each
	 * Utils.index_of_next_param step from index 1 adds one, including the final step that returns
	 * -1. Buffer and Map summaries use the count to tell overloads apart, for example putInt(II)
	 * with two parameters from putInt(I) with one.
	 */
	private static int count_params(String desc)
	{
		int param_count = 0;
    	if (desc.charAt(1) ==  ')')
    	{
    		param_count = 0; //nullary
    	}
    	else
    	{
    		int x = 1;
    		while (x != -1)
    		{
    			x = Utils.index_of_next_param(desc, x);
    			param_count++;
    		}
    	}return param_count;
	}
	
    /**
     * Turns an offset relative to the first argument into a merged-stack index, where 0 is the top
     * of the stack. It walks the reversed descriptor and counts argument slots, then subtracts
     * one, so the first argument is at slots - 1, the receiver is at offset 1 and later arguments
     * are at negative offsets. Example: String.getChars with (II[CI)V has 4 slots and gives 3;
     * offset 1 gives 4 (the receiver), offset -2 gives 1 (the char[]) and offset -3 gives 0 (the
     * last int).
     */
    private static int get_tainted_param_relative_to_last_common(int index_offset, AsmLine current_asmline) throws MsgException
    {
    	String desc = current_asmline.getDescriptor();
    	String rv_desc = AsmLine.reverseDescriptor(desc);
    	int x = 0;
    	int params = 0;
    	while (x != -1)
    	{
    		x = Utils.index_of_next_param(rv_desc, x);
    		if (x != -1)
    		{
    			char c = rv_desc.charAt(x);
    			// A long or double argument fills two stack slots, so it is counted twice.
    			if (c == 'D' || c == 'J')
    				params++;
    			params++;
    		}
    	}
    	// Turns the slot count into the index of the deepest argument, which is the first
    	// parameter.
    	params--;
    	return params + index_offset;
    }
    
    /**
     * Same index as above, read through getTaintedMergedStackElemAt; callers treat a null result
     * as nothing to propagate.
     */
    private static TypeElem get_tainted_param_relative_to_last(int index_offset, AsmLine current_asmline) throws MsgException
    {
    	return current_asmline.getTaintedMergedStackElemAt(get_tainted_param_relative_to_last_common(index_offset,current_asmline));
    }
    
    /**
     * Same index, read through getMergedStackElemAt; used where the element receives taint or
     * where its flags are checked later.
     */
    private static TypeElem get_param_relative_to_last(int index_offset, AsmLine current_asmline) throws MsgException
    {
    	return current_asmline.getMergedStackElemAt(get_tainted_param_relative_to_last_common(index_offset,current_asmline));
    }
    
    //---------------------------------SUMMARY IMPLIMENTATION
    private static void iterator_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        // iterator, listIterator and descendingIterator: the iterator takes the collection's
        // taint, and next or previous on that iterator later pass it on to the element.
        taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
    }
    
    /**
     * add(int, E) has a descriptor starting with I, so the element is the second argument; every
     * other add form takes the element from the first argument. The result reports field-level
     * propagation.
     */
    private static boolean add_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        boolean is_smart = false;
        if (current_asmline.getDescriptor().startsWith("(I"))    
        {      
            is_smart = taint_self_with_p2(tracks, parsed_asm, current_asmline);
        }else
        {
            is_smart = taint_self_with_p1(tracks,parsed_asm,current_asmline);
        } return is_smart;
    }
    /**
     * Splits addAll(int, Collection) from addAll(Collection) the same way add_summary does.
     */
    private static boolean addAll_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        boolean is_smart = false;
        if (current_asmline.getDescriptor().startsWith("(I"))
        {
            is_smart = taint_self_with_p2(tracks, parsed_asm, current_asmline);
        }else
        {
            is_smart = taint_self_with_p1(tracks,parsed_asm,current_asmline);
        }
        return is_smart;
    }
    /**
     * drainTo: the target collection, which is the first argument, takes the queue's taint.
     */
    private static void drainto_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_p1_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void element_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * Vector.addElement: the vector takes the element's taint.
     */
    private static void addElement_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    /**
     * get, getFirst and getLast: the returned element carries the collection's taint.
     */
    private static void get_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * The local named this_param is the first-argument slot (offset 0, plain lookup), and the one
     * named p1 is the receiver (offset 1, tainted-only lookup). The argument takes the receiver's
     * taint, and nothing happens when the receiver is untainted.
     */
    private static void taint_p1_with_self(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        TypeElem this_param = get_param_relative_to_last(0, current_asmline); 
        TypeElem p1 = get_tainted_param_relative_to_last(1,current_asmline); 
        if (p1 != null) 
            tracks.taint_all_parents_resource_tracking(this_param, null, p1.resource_index, current_asmline, p1, null, null,p1.isTainted,p1.isTainted_always);
    }
    private static void toArray_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        // toArray() taints only the returned array. toArray(T[]) also taints the array that was
        // passed in, since Collection.toArray may return that same array.
        if (current_asmline.getDescriptor().startsWith("()["))
        {
            taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline); 
        }
        else if (current_asmline.getDescriptor().startsWith("([")) 
        {
            taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
            taint_p1_with_self(tracks,parsed_asm,current_asmline);
        }
    }
    private static void set_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        // set(int, E) taints the list with the element and taints the returned previous element
        // with the list. Other set forms, such as ListIterator.set(E), only taint the receiver.
        if (current_asmline.getDescriptor().startsWith("(I"))
        {
            taint_self_with_p2(tracks, parsed_asm, current_asmline);
            taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
        }else
        {
            taint_self_with_p1(tracks, parsed_asm, current_asmline);
        }
    }
    private static void remove_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        // remove(int) and the no-argument forms return an element, which takes the receiver's
        // taint. remove(Object) returns a boolean and is left alone.
        if (  current_asmline.getDescriptor().startsWith("(I)") || current_asmline.getDescriptor().startsWith("()"))
            taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline); 
    }
    /**
     * subList returns a view, so the view takes the list's taint.
     */
    private static void subList_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void addAllAbsent_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    private static void addIfAbsent_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    private static void toString_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * next on an iterator: the element takes the iterator's taint, which iterator_summary gave it
     * from the collection.
     */
    private static void next_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void clone_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * offer forms store their first argument in the queue, so the queue takes its taint.
     */
    private static void offer_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    private static void peek_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void poll_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void pop_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * push: the stack takes the pushed element's taint.
     */
    private static void push_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    private static void put_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    private static void take_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void first_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void last_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * headSet, subSet, tailSet and descendingSet return views whose taint comes from the receiver
     * set.
     */
    private static void headSet_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void subSet_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void tailSet_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * ceiling, floor, higher and lower return a stored element, so they take the set's taint.
     */
    private static void ceiling_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void floor_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void higher_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void lower_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void descendingSet_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * Vector.copyInto: the destination array takes the vector's taint.
     */
    private static void copyInto_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_p1_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void elementAt_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void elements_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    private static void firstElement_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * insertElementAt(E, int) has the element first, so it is the first argument at offset 0.
     */
    private static void insertElementAt_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    private static void lastElement_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_tos_next_asmline_with_self(tracks, parsed_asm, current_asmline);
    }
    /**
     * setElementAt(E, int) also has the element first, so the vector takes the first argument's
     * taint.
     */
    private static void setElementAt_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        taint_self_with_p1(tracks, parsed_asm, current_asmline);
    }
    
    //method initilize collection summaries.. It takes the current_asmline and parsed_asm to filter and modyfy the tainting  procedure.
    private static boolean collection_summary(Tracks tracks,Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        // is_smart is set only in the constructor paths and in the add, addFirst and addLast
        // branch; the other branches keep no result.
        boolean is_smart = false;
    	String methodName = current_asmline.getMethodName();
        // this section is for constructors 
        if (methodName.equals("<init>"))
        {
            String desc = current_asmline.getDescriptor();
            if (desc.startsWith("(L"))
            {
                // Takes the first parameter's internal class name, up to the first semicolon; for
                // (Ljava/util/Collection;)V this gives java/util/Collection.
                String clazz_param = desc.substring(2,desc.indexOf(";"));
                // A Comparator argument is not treated as a source of elements, so it taints
                // nothing.
                if (!ParentTree.B_extends_A("java/util/Comparator",clazz_param))
                	taint_self_with_p1(tracks, parsed_asm, current_asmline);	
            }
            else if (desc.startsWith("(IZL"))
            {
            	// (IZL matches a constructor such as ArrayBlockingQueue(int, boolean, Collection),
            	// where the collection is the third argument.
            	if (taint_self_with_p3(tracks, parsed_asm, current_asmline))
            		is_smart = true;
            }
            else if (desc.startsWith("(IL"))
            {
            	 // Skips the leading I. For (ILjava/util/Comparator;)V the class is
            	 // java/util/Comparator, so nothing is tainted; other object types at that
            	 // position taint the receiver from the second argument.
            	 String clazz_param = desc.substring(3,desc.indexOf(";"));
                 if (!ParentTree.B_extends_A("java/util/Comparator",clazz_param))
                     taint_self_with_p2(tracks, parsed_asm, current_asmline);
            }
    		// This block runs for every constructor whose first parameter is an array, or an object
    		// other than a Comparator. Only this block and the (IZL case set is_smart.
    		if ((desc.startsWith("(L") && !ParentTree.B_extends_A("java/util/Comparator",desc.substring(2,desc.indexOf(";"))))
    				|| desc.startsWith("(["))
    		{
                if (taint_self_with_p1(tracks, parsed_asm, current_asmline))
                	is_smart = true;
    		}
    	}
        else if (methodName.equals("add") ||
                 methodName.equals("addFirst") ||
                 methodName.equals("addLast"))
        {
            // The only branch outside the constructors whose result reaches is_smart.
            is_smart = add_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("addAll"))
        {
            addAll_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("addAllAbsent"))
        {
            addAllAbsent_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("addIfAbsent"))
        {
            addIfAbsent_summary(tracks,parsed_asm,current_asmline);
        }
        //this section is for add methods in vector/stack ectc.
        else if (methodName.equals("addElement"))
        {
            addElement_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("asList"))
        { 
            // asList: the returned list takes the taint of the receiver slot.
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("clone"))
        {
            clone_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("ceiling"))
        {
            ceiling_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("copyInto"))
        {
            copyInto_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("descendingSet"))
        {
            descendingSet_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("drainTo"))
        {
            drainto_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("element"))
        {
            element_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("elementAt"))
        {
            elementAt_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("elements"))
        {
            elements_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("first"))
        {
            first_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("firstElement"))
        {
            firstElement_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("floor"))
        {
            floor_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("get") || methodName.equals("getFirst") || methodName.equals("getLast"))
        {
            get_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("headSet"))
        {
            headSet_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("higher"))
        {
            higher_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("insertElementAt"))
        {
            insertElementAt_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("iterator") || methodName.equals("listIterator") || methodName.equals("descendingIterator"))
        {
            iterator_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("last"))
        {
            last_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("lastElement"))
        {
            lastElement_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("lower"))
        {
            lower_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("next"))
        {
            next_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("offer") || methodName.equals("offerFirst") || methodName.equals("offerLast"))
        {
            // offer, offerFirst and offerLast put their first argument into the queue.
            offer_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("peek") || methodName.equals("peekFirst") || methodName.equals("peekLast"))
        {
            peek_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("poll") || methodName.equals("pollFirst") || methodName.equals("pollLast"))
        {
            poll_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("pop"))
        {
            pop_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("push"))
        {
            push_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("put") || methodName.equals("putFirst") || methodName.equals("putLast"))
        {
            // put, putFirst and putLast on blocking queues take the element from the first
            // argument.
            put_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("previous"))
        {
            // ListIterator.previous works like next: the returned element takes the iterator's
            // taint.
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("remove") || methodName.equals("removeFirst") || methodName.equals("removeLast"))
        {
            remove_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("set"))
        {
            set_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("setElementAt"))
        {
            setElementAt_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("subSet"))
        {
            subSet_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("subList"))
        {
            subList_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("take") || methodName.equals("takeFirst") || methodName.equals("takeLast"))
        {
            // take forms remove and return an element, which carries the queue's taint.
            take_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("tailSet"))
        {
            tailSet_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("toArray"))
        {
            toArray_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("toString"))
        {
            toString_summary(tracks,parsed_asm,current_asmline);
        }
    	return is_smart;
    }
    
    /**
     * Most Buffer methods return the buffer itself or a view of it, so most branches give the
     * result the receiver's taint. put forms also taint the receiver, and get(array) and read also
     * taint the destination argument.
     */
    private static void Buffer_summary(Tracks tracks,Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
    	String methodName = current_asmline.getMethodName();
		if (methodName.equals("<init>"))
		{
			String desc = current_asmline.getDescriptor();
			// Constructors that take only four ints carry no data, so no taint flows.
			if (desc.startsWith("(IIII)")) { return;}
			//taint the nest instruction
			else if (desc.startsWith("(IIII["))
			{
                // Four ints followed by an array puts the array fifth, at offset -4; its taint
                // goes to the value on top of the next line's stack.
                taint_tos_next_asmline_with_p5(tracks,parsed_asm,current_asmline);
			}
			else if (desc.startsWith("(Ljava/nio/ByteBuffer;"))
			{
                // A constructor over a ByteBuffer takes the taint of that ByteBuffer.
                taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
			}
			else if (desc.startsWith("(["))
			{
                // A constructor over an array takes the array's taint.
                taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
			}
		}
		else if (methodName.equals("append"))
		{
            // append: the buffer takes the appended value's taint, and then the returned buffer
            // takes the receiver's.
            taint_self_with_p1(tracks,parsed_asm,current_asmline);
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("array"))
        {
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("asCharBuffer"))
        {
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("asDoubleBuffer"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("asFloatBuffer"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("asIntBuffer"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("asLongBuffer"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("asReadOnlyBuffer"))
		{
			taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("asShortBuffer"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("charAt"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("compact"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("duplicate"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("flip"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("force"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("get"))
        {
            String desc = current_asmline.getDescriptor();
			// get() and get(int) return a value. The other overloads, such as get(byte[]) or
			// get(byte[], int, int), copy into the first argument, so that array takes the
			// buffer's taint as well as the returned buffer.
			if (desc.startsWith("()") || desc.startsWith("(I)"))
			{
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
			else
			{
				taint_p1_with_self(tracks,parsed_asm, current_asmline);
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
		}
		else if (methodName.equals("getChar"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("getDouble"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("getFloat"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("getInt"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("getLong"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("getShort"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("limit"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("load"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("position"))
		{
			// Only position(int), which returns the buffer, is handled; position() returns an int
			// and is left alone.
			if (current_asmline.getDescriptor().startsWith("(I)"))
			{
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
		}
		else if (methodName.equals("put"))
        {
            String desc = current_asmline.getDescriptor();
			// (I) means one int argument, as in IntBuffer.put(int), so the value is the first
			// argument.
			if (desc.startsWith("(I)"))
			{
				taint_self_with_p1(tracks,parsed_asm, current_asmline);
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
			else if (desc.startsWith("(I"))
			{
                taint_self_with_p2(tracks,parsed_asm, current_asmline);
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
			else
			{
				// put(byte), put(byte[]), put(ByteBuffer) and similar forms take the value from
				// the first argument.
				taint_self_with_p1(tracks,parsed_asm, current_asmline);
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
		}
		else if (methodName.equals("putChar") || methodName.equals("putDouble") || methodName.equals("putFloat") || methodName.equals("putInt") || methodName.equals("putLong") || methodName.equals("putShort"))
        {
			// With two parameters the first is an index and the value is second. With one the
			// value is the first argument. Either way the returned buffer gets the receiver's
			// taint.
			if (count_params(current_asmline.getDescriptor()) == 2)
			{
				taint_self_with_p2(tracks,parsed_asm, current_asmline);
			}
			else
			{
				taint_self_with_p1(tracks, parsed_asm, current_asmline);
            }
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("read"))
        {
           // read(CharBuffer): the target buffer takes the receiver's taint; the returned count is
           // not tainted.
           taint_p1_with_self(tracks,parsed_asm, current_asmline);
		}
		else if (methodName.equals("reset"))
        {
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("rewind"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("slice"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("subSequence"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("toString"))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (methodName.equals("wrap"))
		{
            // Static wrap: the new buffer takes the taint of the wrapped array or character
            // sequence.
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		}
    }
	
	private static void Map_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
	{
		// Methods that are neither constructors, named write methods, nor in one of the two sets
		// below leave taint unchanged, the same as the no-op names.
		String methodName = current_asmline.getMethodName();
        if        (methodName.equals("<init>"))
        {
            String desc = current_asmline.getDescriptor();
			if (desc.startsWith("(L"))
			{
                // Internal name of the first parameter's class, taken up to the first semicolon.
                String p = desc.substring(2,desc.indexOf(";"));
                // A Comparator or a String constructor argument adds no taint; any other object
                // argument, such as a source map, taints the new map.
                if (ParentTree.B_extends_A("java/util/Comparator",p))
                    return;
                else if (p.equals(JAVA_LANG_STRING))
                	return;
                // Constructors whose first parameter is not an object, such as capacity-only
                // forms, taint nothing.
                taint_self_with_p1(tracks, parsed_asm, current_asmline);
			}
        }
		else if (MAP_NO_OP_METHODS.contains(methodName))
		{ // no effect on taint
		}
		else if (MAP_RETURNS_TAINT_OF_SELF.contains(methodName))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}   
        else if (methodName.equals("put"))
        {
			// put(K, V) has two parameters, so the value is the second argument; a one-parameter
			// put takes p1. Then the returned previous value takes the map's taint.
			if (count_params(current_asmline.getDescriptor()) == 2)
			{
				taint_self_with_p2(tracks,parsed_asm, current_asmline);
			}
			else
			{
				taint_self_with_p1(tracks,parsed_asm, current_asmline);
            }
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
        else if (methodName.equals("putAll"))
        {
			// putAll: the map takes the argument map's taint.
			taint_self_with_p1(tracks,parsed_asm, current_asmline);
		}
        else if (methodName.equals("putIfAbsent"))
        {
			// putIfAbsent(K, V): the value is the second argument, and the returned existing value
			// takes the map's taint.
			taint_self_with_p2(tracks,parsed_asm, current_asmline);
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
        else if (methodName.equals("putService"))
        {
			// putService: the provider takes its one argument's taint.
			taint_self_with_p1(tracks,parsed_asm, current_asmline);
		}
        else if (methodName.equals("putValue"))
        {
			taint_self_with_p2(tracks,parsed_asm, current_asmline);
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
        else if (methodName.equals("replace"))
        {
			// replace(K, V) takes the value from p2, and replace(K, oldV, newV) takes it from p3.
			// Any other count taints no receiver, but the result still takes the map's taint.
			int param_count = count_params(current_asmline.getDescriptor());
			if (param_count == 2)	
				taint_self_with_p2(tracks,parsed_asm, current_asmline);
			else if (param_count == 3)	
				taint_self_with_p3(tracks,parsed_asm, current_asmline);
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
        else if (methodName.equals("setProperty"))
        {
			// setProperty(key, value): the value is the second argument, and the returned previous
			// value takes the map's taint.
			taint_self_with_p2(tracks,parsed_asm, current_asmline);
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
	}

	/**
	 * Map method names that change no taint. Static initialisation finishes before any summary
	 * runs, so this set is ready even though it is declared after Map_summary.
	 */
	private final static HashSet<String> MAP_NO_OP_METHODS = new HashSet<String>(Arrays.asList(new String[]
																 {  "calculateIndex",
																	"ceilingKey",
																	"clear",
																	"comparator",
																	"contains",
																	"containsKey",
																	"containsValue",
																	"descendingKeySet",
																	"equals",
																	"firstKey",
																	"floorKey",
																	"higherKey",
																	"isEmpty",
																	"getName",
																	"getVersion",
																	"getTabularType",
																	"hashCode",
																	"keys",
																	"keySet",
																	"lastKey",
																	"list",
																	"load",
																	"loadFromXML",
																	"login",
																	"logout",
																	"setCallbackHandler",
																	"lowerKey",
																	"navigableKeySet",
																	"propertyNames",
																	"rehash",
																	"removeEldestEntry",
																	"removeService",
																	"save",
																	"size",
																	"store",
																	"storeToXML",
																	"stringPropertyNames"}));

	/**
	 * Map methods whose result, whether a value, entry, view or copy, takes the map's taint; key
	 * arguments play no part.
	 */
	private final static HashSet<String> MAP_RETURNS_TAINT_OF_SELF     = new HashSet<String>(Arrays.asList(new String[]
																 {  "ceilingEntry",
																	"clone",
																	"descendingKeyMap",
																	"descendingMap",
																	"elements",
																	"entrySet",
																	"firstEntry",
																	"floorEntry",
																	"get",
																	"getInfo",
																	"getProperty",
																	"getService",
																	"getServices",
																	"getValue",
																	"headMap",
																	"higherEntry",
																	"lastEntry",
																	"lowerEntry",
																	"pollFirstEntry",
																	"pollLastEntry",
																	"remove",
																	"subMap",
																	"tailMap",
																	"toString",
																	"values"}));
    
    /**
     * StringTokenizer: the constructor passes the source string's taint on, and nextElement and
     * nextToken return tokens that carry the tokenizer's taint. Other methods get SUMMARY_SKIP
     * with no change.
     */
    private static void StringTokenizer_summary(Tracks tracks,Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
	{
        String methodName = current_asmline.getMethodName();
		if        (JAVA_LANG_STRINGTOKENIZER_INIT.equals(methodName))
		{
            // After a constructor call, the element on top of the next line's stack takes the
            // first argument's taint; in the usual new, dup, invokespecial sequence that element
            // is the remaining reference to the new object.
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		}
		else if (JAVA_LANG_STRINGTOKENIZER_NEXTELEMENT.equals(methodName))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (JAVA_LANG_STRINGTOKENIZER_NEXTTOKEN.equals(methodName))
		{
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
	}
	/**
	 * Method names compared in StringTokenizer_summary.
	 */
	private final static String JAVA_LANG_STRINGTOKENIZER_INIT = "<init>";
	private final static String JAVA_LANG_STRINGTOKENIZER_NEXTELEMENT = "nextElement";
	private final static String JAVA_LANG_STRINGTOKENIZER_NEXTTOKEN = "nextToken"; 
   
    private static void format_summary(Tracks tracks,Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
    {
        // A (D) or (J) overload formats one number, which is the first argument. A leading String
        // marks the static format(String, Object...), whose Object[] is the second argument.
        String desc = current_asmline.getDescriptor();
        if (desc.startsWith("(D)") || desc.startsWith("(J)")) 
        {
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
        }
        else if (desc.startsWith("(Ljava/lang/String;")) 
        {
            taint_tos_next_asmline_with_p2(tracks,parsed_asm,current_asmline);
        }
        else
        {
            // Any other overload, such as format(Object[], StringBuffer, FieldPosition), taints
            // both the result and the StringBuffer from the first argument.
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
            taint_p2_with_p1(tracks,parsed_asm,current_asmline);
        }
    }
    private static void MessageFormat_summary(Tracks tracks,Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
	{
		String methodName = current_asmline.getMethodName();
        if (methodName.equals("clone"))
        {
            // clone: the copy takes the receiver's taint.
            clone_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("format"))
        {
            format_summary(tracks,parsed_asm,current_asmline);
        }
        else if (methodName.equals("parse"))
        {
            // parse: the parsed values take the source string's taint.
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
        }
	}
	
	// result flags: SUMMARY_SKIP = handled by a class summary, SUMMARY_PROCEDE = no summary for the
	// class, SUMMARY_TAINTED_NONPUBLIC_FIELD = done analysing
	static int classes_summary(Tracks tracks, String className, Vector<AsmLine> parsed_asm, AsmLine current_asmline, Tracks.CallStack callstack) throws MsgException
	{
		// The flags combine. SUMMARY_SKIP is set for every class matched below,
		// SUMMARY_TAINTED_NONPUBLIC_FIELD is added only when a summary reports field-level
		// propagation, and SUMMARY_PROCEDE is used only when no branch matches. For
		// java/lang/Object with any method other than toString the result stays 0.
		int summary_result = 0;
        // Stored before dispatch so that taint_self, reached through the summaries below, uses
        // this call's stack.
        ClassSummaries.callstack = callstack;
		if        (className.equals(JAVA_LANG_STRING))
		{
            summary_result = Tracks.SUMMARY_SKIP;
            String_summary(tracks,parsed_asm,current_asmline); 
		}
		else if (className.equals(JAVA_LANG_STRINGBUILDER) || className.equals(JAVA_LANG_STRINGBUFFER))
		{
			summary_result = Tracks.SUMMARY_SKIP;
            boolean is_smart = Stringbuffer_summary(tracks,parsed_asm,current_asmline);
            if (is_smart)
                summary_result |= Tracks.SUMMARY_TAINTED_NONPUBLIC_FIELD;   
		}
		else if (className.equals(JAVA_LANG_CHARSEQUENCE))
		{
			summary_result = Tracks.SUMMARY_SKIP;
			String methodName = current_asmline.getMethodName();
			// Only these three CharSequence methods taint their result; other methods return
			// SUMMARY_SKIP with no change.
			if (methodName.equals("subSequence") || methodName.equals("toString") || methodName.equals("charAt"))
		            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (className.equals(JAVA_LANG_OBJECT))
		{
			 
			     if (current_asmline.getMethodName().equals("toString")) 
			     {
			    	 summary_result = Tracks.SUMMARY_SKIP;
			    	 taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			     }
		}
		else if (className.equals(JAVA_LANG_BOOLEAN))
		{
			summary_result = Tracks.SUMMARY_SKIP;
			Boolean_summary(tracks,parsed_asm,current_asmline);
		}
		else if (SUMMARY_PRIMITIVES.contains(className))
		{
			summary_result = Tracks.SUMMARY_SKIP;
			Primitives_summary(tracks,className,parsed_asm,current_asmline);
		}
		else if (className.equals(JAVA_LANG_CHARACTER))
		{
			summary_result = Tracks.SUMMARY_SKIP;
			Character_summary(tracks,parsed_asm,current_asmline);
		}
		else if (className.equals(JAVA_LANG_URL))
		{
			summary_result = Tracks.SUMMARY_SKIP;
			boolean is_smart = Url_summary(tracks,parsed_asm,current_asmline);
			if (is_smart)
                summary_result |= Tracks.SUMMARY_TAINTED_NONPUBLIC_FIELD;
		}
		else if (COLLECTION_SUMMARY_CLASSES.contains(className)) 
		{
			summary_result = Tracks.SUMMARY_SKIP;
			boolean is_smart = collection_summary(tracks,parsed_asm,current_asmline);
			if (is_smart)
				summary_result |= Tracks.SUMMARY_TAINTED_NONPUBLIC_FIELD;
		}
		else if (MAP_SUMMARY_CLASSES.contains(className)) 
		{
			summary_result = Tracks.SUMMARY_SKIP;
			Map_summary(tracks,parsed_asm,current_asmline);
		}
        else if (BUFFER_SUMMARY_CLASSES.contains(className)) 
        {
            // The flag is set after the summary here, but any MsgException leaves the method
            // anyway, so the order does not change the returned value.
            Buffer_summary(tracks,parsed_asm,current_asmline);
            summary_result = Tracks.SUMMARY_SKIP; 
        }
		else if (className.equals(JAVA_LANG_STRINGTOKENIZER))
		{
			summary_result = Tracks.SUMMARY_SKIP;
			StringTokenizer_summary(tracks,parsed_asm,current_asmline);
		}
		else if (className.equals(JAVA_LANG_MESSAGEFORMAT))
        {
			MessageFormat_summary(tracks,parsed_asm,current_asmline);
            summary_result = Tracks.SUMMARY_SKIP; 
		}
		else if (ComponentGetSetText.component_get_or_set_children.contains(className))
		{
			summary_result = Tracks.SUMMARY_SKIP;
			boolean is_smart = ComponentGetSetText.component_get_or_set_summary(tracks,parsed_asm,current_asmline);
			if (is_smart)
			{
                summary_result |= Tracks.SUMMARY_TAINTED_NONPUBLIC_FIELD;
			}
		}
		else
		{
			summary_result = Tracks.SUMMARY_PROCEDE;
		}
		return summary_result;
	}
	
	private static void String_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
	{
		String methodName = current_asmline.getMethodName();
		    // These methods return the string, a part of it, or its chars or bytes, and the result
		    // takes the receiver's taint.
		    if (methodName.equals("substring") || 
		        methodName.equals("trim") || 
		        methodName.equals("toString") || 
		        methodName.equals("intern") || 
		        methodName.equals("subSequence") || 
		        methodName.equals("toLowerCase") || 
		        methodName.equals("toUpperCase") ||
		        methodName.equals("charAt") ||
		        methodName.equals("codePointAt") ||
		        methodName.equals("codePointBefore") ||
		        methodName.equals("toCharArray") ||
		        methodName.equals("split") ||
		        methodName.equals("getBytes"))
			{
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
			else if (methodName.equals("valueOf") || methodName.equals("<init>") || methodName.equals("copyValueOf"))
			{
				// Nullary forms such as new String() have no input. The others take the first
				// argument's taint; for example, valueOf(char[], int, int) takes the taint of the
				// array.
				if (!current_asmline.getDescriptor().startsWith("()"))
				{
                    taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
				}
			}
			else if (methodName.equals("concat"))
			{
				// The argument at offset 0 is preferred over the receiver at offset 1 when both
				// are tainted.
				taint_tos_next_asmline_prefer_param1(tracks,parsed_asm,current_asmline,get_tainted_param_relative_to_last(0, current_asmline), get_tainted_param_relative_to_last(1, current_asmline));
			}
			else if (methodName.equals("replace") || methodName.equals("replaceAll") || methodName.equals("replaceFirst"))
			{   
				// A tainted receiver taints the result. Otherwise the result takes the second
				// argument's taint, which is the replacement, such as the new char in replace(CC).
				// The first argument, the target or pattern, never contributes.
				if (get_tainted_param_relative_to_last(1, current_asmline) != null)
				{
					taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
				}
				else
				{
					taint_tos_next_asmline_with_p2(tracks,parsed_asm,current_asmline);
				}
			}
			else if (methodName.equals("getChars"))
			{
				// Only getChars(int, int, char[], int) is handled here; other descriptors are
				// ignored.
				if (current_asmline.getDescriptor().startsWith("(I"))
				{
					TypeElem tainted_param = get_tainted_param_relative_to_last(1, current_asmline);
					if (tainted_param != null)
					{
						// For (II[CI)V, offset -2 is the char[] destination, and it takes the
						// string's taint.
						TypeElem who = get_param_relative_to_last(-2, current_asmline);
						tracks.taint_all_parents_resource_tracking(who, null, tainted_param.resource_index, current_asmline, tainted_param, null, null,tainted_param.isTainted,tainted_param.isTainted_always);
					}
				}
			}
			else if (methodName.equals("format"))
			{
				// format(Locale, String, Object...) takes its source from the Object[] third
				// argument, and format(String, Object...) from the second. The pattern string does
				// not contribute.
				if (current_asmline.getDescriptor().startsWith("(Ljava/util/Locale;"))
                {
                    taint_tos_next_asmline_with_p3(tracks,parsed_asm,current_asmline);
                }
				else
                {
                    taint_tos_next_asmline_with_p2(tracks,parsed_asm,current_asmline);
                }
			}
	}
	
	/**
	 * Returns true only when setCharAt reports field-level propagation for the receiver.
	 */
	private static boolean Stringbuffer_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
	{
		boolean still_smart = false;
		String methodName = current_asmline.getMethodName();
		    if (methodName.equals("append") || methodName.equals("appendCodePoint"))
		    {
                // append: the argument is preferred over the builder when both are tainted. Only
                // the returned reference is tainted here, not the builder element itself.
                taint_tos_next_asmline_prefer_param1(tracks,parsed_asm,current_asmline,get_tainted_param_relative_to_last(0,  current_asmline), get_tainted_param_relative_to_last(1,  current_asmline));
		    }
		    else if (methodName.equals("substring") ||
		        methodName.equals("toString") ||
		        methodName.equals("reverse") || 
		        methodName.equals("delete") || 
		        methodName.equals("deleteCharAt") ||
		        methodName.equals("charAt") ||
		        methodName.equals("codePointAt") ||
		        methodName.equals("codePointBefore") ||
		        methodName.equals("subSequence"))
			{
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
		    else if (methodName.equals("replace"))
		    {
                // replace(int, int, String): index 0, the top of the stack, is the String, and it
                // is preferred over the receiver.
                taint_tos_next_asmline_prefer_param1(tracks,parsed_asm,current_asmline,current_asmline.getTaintedMergedStackElemAt(0), get_tainted_param_relative_to_last(1,  current_asmline));
		    }
		    else if (methodName.equals("insert"))
		    {
                // insert(int, x): offset -1 is the inserted value, given that the index takes one
                // slot; it is preferred over the receiver.
                taint_tos_next_asmline_prefer_param1(tracks,parsed_asm,current_asmline,get_tainted_param_relative_to_last(-1,  current_asmline), get_tainted_param_relative_to_last(1,  current_asmline));
		    }
		    else if (methodName.equals("<init>"))
		    {
		    	if (!current_asmline.getDescriptor().startsWith("()"))
		    	{
                    // Any constructor argument, whether a capacity or initial content, passes its
                    // taint to the new object.
                    taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		    	}
		    }
		    else if (methodName.equals("getChars"))
		    {
		    	// Unlike String_summary, getChars is handled here for every descriptor.
		    	TypeElem tainted_param = get_tainted_param_relative_to_last(1, current_asmline);
		    	if (tainted_param != null)
		    	{
		    		TypeElem who = get_param_relative_to_last(-2, current_asmline);
		    		tracks.taint_all_parents_resource_tracking(who, null, tainted_param.resource_index, current_asmline, tainted_param, null, null,tainted_param.isTainted,tainted_param.isTainted_always);
		    	}
		    }
		    else if (methodName.equals("setCharAt"))
		    {
		    	// setCharAt(int, char): the char is the second argument, and the builder takes its
		    	// taint.
		    	still_smart = (taint_self_with_p2(tracks, parsed_asm, current_asmline));
		    }
		    return still_smart;
	}
	
	private static void Boolean_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
	{
		if (current_asmline.getMethodName().equals("valueOf") || current_asmline.getMethodName().equals("<init>"))
		{
			// valueOf and the constructor take their argument's taint.
			taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		}
		else if (current_asmline.getMethodName().equals("toString"))
		{
			// toString() takes the receiver's taint; the static toString(boolean) takes its
			// argument's.
			if (current_asmline.getDescriptor().startsWith("()"))
			{
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
			else
			{
                taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
			}
		}
		else if (current_asmline.getMethodName().equals("booleanValue") || current_asmline.getMethodName().equals("hashCode"))
		{
            // hashCode is handled like booleanValue: its int result takes the receiver's taint.
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (current_asmline.getMethodName().equals("parseBoolean"))
		{
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		}
	}

	private static void Primitives_summary(Tracks tracks, String className, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
	{
		// Static conversions and parsers, plus the static reverse, take their taint from the first
		// argument; for parseInt(String, int) that is the string.
		if (
				current_asmline.getMethodName().equals("valueOf") || 
				current_asmline.getMethodName().equals("parseByte") ||
				current_asmline.getMethodName().equals("decode") ||
									current_asmline.getMethodName().equals("parseInt") ||
									current_asmline.getMethodName().equals("parseFloat") ||
									current_asmline.getMethodName().equals("parseLong") ||
									current_asmline.getMethodName().equals("parseShort") ||
									current_asmline.getMethodName().equals("parseDouble") ||
									current_asmline.getMethodName().equals("reverse") )
		{
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		}
		else if (
									current_asmline.getMethodName().equals("byteValue") ||
									current_asmline.getMethodName().equals("doubleValue") ||
									current_asmline.getMethodName().equals("floatValue") ||
									current_asmline.getMethodName().equals("intValue") ||
									current_asmline.getMethodName().equals("longValue") ||
									current_asmline.getMethodName().equals("shortValue"))
									
		{
            // The xxxValue accessors return the boxed value, which carries the receiver's taint.
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		}
		else if (current_asmline.getMethodName().equals("toString"))
		{
			// toString() takes the receiver's taint; static toString(x) takes its argument's.
			if (current_asmline.getDescriptor().startsWith("()"))
			{
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			}
			else
			{
                taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
			}
		}
	}
	
 /**
  * Taints the call's result, meaning the elements at the top of the next line's merged stack. It
  * requires a line after current_asmline in parsed_asm: indexOf finds the call by equals, and
  * elementAt throws if the call is the last line. A D or J return fills two slots, so stack
  * indices 0 and 1 are both tainted.
  */
 private static void taint_tos_next_asmline(Tracks tracks, TypeElem who_gonna_taint, int resource, boolean is_taint_, boolean is_taint_always_, Vector<AsmLine> parsed_asm, AsmLine current_asmline)
      {
          // Nothing happens when both flags are false, so an untainted source leaves the result
          // alone.
          if (is_taint_ || is_taint_always_)
          {
              AsmLine the_next_line = parsed_asm.elementAt(parsed_asm.indexOf(current_asmline) + 1);
              String desc = current_asmline.getDescriptor();
              int ret_slots = 1;
              if (desc.endsWith(")D") || desc.endsWith(")J"))
                  ret_slots = 2;
              TypeElem p = null;
              for (int x = 0; x < ret_slots; x++)
              {
                  p = the_next_line.getMergedStackElemAt(x);
                  if (p != null && (is_taint_ ||  is_taint_always_))
                  {
                      // When the result element is the same object as the source, a fresh TypeElem
                      // holding the pusher and the original taint source is passed instead, so the
                      // element is not recorded as its own source.
                      if (who_gonna_taint == p)
                      {
                          TypeElem taint_source = new TypeElem(0,null);
                          taint_source.who_tainted = who_gonna_taint.getWhoPushed();
                          taint_source.source_of_taint_typeElem = who_gonna_taint.source_of_taint_typeElem;
                          tracks.taint_all_parents_resource_tracking(p, null, resource, current_asmline, taint_source, null, null,is_taint_,is_taint_always_);
                      }
                      else 
                          tracks.taint_all_parents_resource_tracking(p, null, resource, current_asmline, who_gonna_taint, null, null,is_taint_,is_taint_always_);
                  }
              }
          }
	}  

	  
	  private static void Character_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
      {
		  // Only new Character(char) is handled; the char is the first argument.
		  if (current_asmline.getMethodName().equals("<init>") && current_asmline.getDescriptor().startsWith("(C)"))
		  {
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		  }
		  else if (
				  current_asmline.getMethodName().equals("valueOf") ||
				  current_asmline.getMethodName().equals("codePointAt") ||
				  current_asmline.getMethodName().equals("codePointBefore") ||
				  current_asmline.getMethodName().equals("digit") ||
				  current_asmline.getMethodName().equals("forDigit") ||
				  current_asmline.getMethodName().equals("getNumericValue") ||
				  current_asmline.getMethodName().equals("toChars") ||
				  current_asmline.getMethodName().equals("toLowerCase") ||
				  current_asmline.getMethodName().equals("toUpperCase") ||
				  current_asmline.getMethodName().equals("toTitleCase"))
		  {
            // Static helpers take their taint from the first argument: the char, the code point,
            // or the char[] in codePointAt(char[], int).
            taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
		  }
		  else if (current_asmline.getMethodName().equals("charValue"))
		  {
            // charValue returns the boxed char, which takes the receiver's taint.
            taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
		  }
		  else if (current_asmline.getMethodName().equals("toString"))
		  {
			  if (current_asmline.getDescriptor().startsWith("()"))
			  {
                taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
			  }
			  else
			  {
                taint_tos_next_asmline_with_p1(tracks,parsed_asm,current_asmline);
			  }
		  }
      }
	  /**
	   * Returns true if any constructor argument's propagation reported field-level tainting;
	   * accessor calls always return false.
	   */
	  private static boolean Url_summary(Tracks tracks, Vector<AsmLine> parsed_asm, AsmLine current_asmline) throws MsgException
      {
		  boolean is_smart = false;
		  boolean smart = false;
		  if        (current_asmline.getMethodName().equals("<init>"))
	      {
			  int stop = 0;
			  String desc = current_asmline.getDescriptor();
			  // String arguments taint the URL in order. (String) taints from p1, a second String
			  // adds p2, then an int adds p3 and a String after that adds p4, while three Strings
			  // add p3. Example: URL(String, String, int, String) runs p1, p2, p3 and p4.
			  if (desc.startsWith("(Ljava/lang/String;"))
			  {
				  smart = taint_self_with_p1(tracks, parsed_asm, current_asmline);
				  if (smart)
					  is_smart = true;
				  if (stop == 0 && desc.startsWith("(Ljava/lang/String;Ljava/lang/String;"))
				  {
					  smart = taint_self_with_p2(tracks, parsed_asm, current_asmline);
					  if (smart)
						  is_smart = true;
					  if (desc.startsWith("(Ljava/lang/String;Ljava/lang/String;I"))
					  {
						   smart = taint_self_with_p3(tracks, parsed_asm, current_asmline);
						   if (smart)
							   is_smart = true;
						   if (desc.startsWith("(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;"))
						   {
							   smart = taint_self_with_p4(tracks, parsed_asm, current_asmline);
							   if (smart)
								   is_smart = true;
						   }
					  }else if (stop == 0 && desc.startsWith("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"))
					  {
						  smart = taint_self_with_p3(tracks, parsed_asm, current_asmline);
						  if (smart)
							   is_smart = true;
					  }
				  }
			  }
			  else if (desc.startsWith("(Ljava/net/URL;Ljava/lang/String;"))
			  {
				  smart = taint_self_with_p1(tracks, parsed_asm, current_asmline);
				  if (smart)
					   is_smart = true;
				  smart = taint_self_with_p2(tracks, parsed_asm, current_asmline);
				  if (smart)
					   is_smart = true;
			  }
	      }
	      else
	      {
	    	  String methodName = current_asmline.getMethodName();
	    	  // Accessors whose result takes the URL's taint, including the int from getPort.
	    	  if (methodName.equals("getAuthority") ||
	    	  methodName.equals("getFile") ||
	    	  methodName.equals("getHost") ||
	    	  methodName.equals("getPath") ||
	    	  methodName.equals("getPort") ||
	    	  methodName.equals("getProtocol") ||
	    	  methodName.equals("getQuery") ||
	    	  methodName.equals("getRef") ||
	    	  methodName.equals("getUserInfo") ||
	    	  methodName.equals("toString"))
	    	  {
                    taint_tos_next_asmline_with_self(tracks,parsed_asm,current_asmline);
                }
            }
	      return is_smart;
      }
      
}
