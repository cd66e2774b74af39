package pac.agent.tracktaint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.AsmOutput;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.ParentTree;
import pac.agent.verifier.PopClass;
import pac.agent.verifier.ParentTree.TreeNode;
import pac.agent.verifier.TypeElem;
import pac.agent.verifier.Utils;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.agent.verifier.Visitations.VM;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.tree.ClassNode;
import pac.org.objectweb.asm.tree.FieldNode;
import pac.org.objectweb.asm.tree.MethodNode;

/**
 * Tracks taint from taint sources to taint sinks. In descriptors, D is double
 * and J is long.
 */
public class Tracks {

	/**
	 * Limit how many different stack paths we keep for source to sink traces.
	 */
	private static final int MAX_STACK_COLLECTION_SIZE = 64;

	/**
	 * set_gold_file and the gold-file check in track_taint accept only this path or
	 * JUNIT_SRC_TO_SINK_DIR_GOLD as the output file.
	 */
	public static final String JUNIT_SRC_TO_SINK_GOLD =
			"test/pac/test/verifier/srctosink/JunitSrcToSinkTaint.gold";

	public static final String JUNIT_SRC_TO_SINK_JAVA =
			"test/pac/test/verifier/srctosink/JunitSrcToSinkTaint.java";

	public static final String JUNIT_SRC_TO_SINK_CLASS =
			"bin/pac/test/verifier/srctosink/JunitSrcToSinkTaint.class";

	public static final String JUNIT_SRC_TO_SINK_DIR_GOLD =
			"test/pac/test/verifier/srctosink_dir/gps.gold";

	public static final String JUNIT_SRC_TO_SINK_DIR_JAVA =
			"test/pac/test/verifier/srctosink_dir/pkga/A.java";

	public static final String JUNIT_SRC_TO_SINK_DIR_CLASS =
			"bin/pac/test/verifier/srctosink_dir";

	/**
	 * The gold file currently being created
	 */
	private String create_this_gold_file;

	public static final int IS_JDK_METHOD = 1;

	public static final int IS_ANDROID_SYSTEM_METHOD = 2;

	/**
	 * List of entry points to start the analysis from
	 */
	private Vector<String> entry_points;

	/**
	 * Bit flags in the int returned by ClassSummaries.classes_summary and
	 * lazy_repoint_asmline_call. SUMMARY_SKIP means the call was handled without walking its
	 * bytecode, so the call is not descended into. SUMMARY_TAINTED_NONPUBLIC_FIELD means a field
	 * gained taint, which makes the current pass report that everything must be reprocessed.
	 * NO_CHANGES is used when a call was already resolved on an earlier visit.
	 */
	static final int NO_CHANGES = 0;
	static final int SUMMARY_SKIP = 0x10;
	static final int SUMMARY_PROCEDE = 0x20;
	static final int SUMMARY_TAINTED_NONPUBLIC_FIELD = 0x40;
	/**
	 * Incremented once per recursive_traversal call and printed after the fixed-point loop when a
	 * display flag is set; it is never reset, so it adds up across runs on the same instance.
	 */
	private int debug_recursion_count = 0;

	private int debug_level;

	static final Hashtable<AsmLine, VM> asmline_already_returned_taint =
			new Hashtable<AsmLine, VM>();

	/**
	 * Taint source methods written as "class.method" with no descriptor. The position of an entry
	 * in this vector becomes the resource_index stored on tainted elements, and
	 * srcsnk_print_stack_collection_vm uses that index to look up the printed name. Replacing the
	 * vector through set_taint_sources therefore changes what the stored indices mean.
	 */
	private Vector<String> ANDROID_RESOURCE = new Vector<String>(
			Arrays.asList("pac/test/verifier/srctosink_dir/pkga/A.get_gps_pos"));

	/**
	 * Taint sinks written as "class.method descriptor" and matched exactly by is_dangerous_call.
	 * The first element in HashSet iteration order also decides which file
	 * read_no_process_methods_from_file opens.
	 */
	private Set<String> DANGEROUS_CALLS = new HashSet<String>(Arrays.asList(
			"java/io/PrintStream.println (Ljava/lang/String;)V",
			"java/io/PrintStream.println (I)V"));

	/**
	 * The eight primitive descriptor characters. Every primitive value, and every one-dimensional
	 * primitive array, counts as a taint type here, so 'J' and 'D' values always reach the
	 * two-slot handling in the parameter loops.
	 */
	public static final HashSet<Character> FIELD_PRIMITIVES =
			new HashSet<Character>(Arrays.asList('Z', 'C', 'B', 'S', 'I', 'F',
					'J', 'D'));

	/**
	 * Compared against the whole descriptor, including the leading '['. One-dimensional arrays of
	 * String and boxed primitives count as taint types for parameters and fields.
	 */
	private static final HashSet<String> ARRAY_TAINT_TYPES =
			new HashSet<String>(Arrays.asList("[Ljava/lang/String;",
					"[Ljava/lang/Boolean;", "[Ljava/lang/Character;",
					"[Ljava/lang/Byte;", "[Ljava/lang/Short;",
					"[Ljava/lang/Integer;", "[Ljava/lang/Float;",
					"[Ljava/lang/Long;", "[Ljava/lang/Double;"));

	/**
	 * Object types that is_taint_type accepts for method parameters. is_field_taint_type does not
	 * use this set: for fields it accepts String and the map summary classes instead.
	 */
	private static final HashSet<String> FIELD_CLASSES =
			new HashSet<String>(Arrays.asList("Ljava/lang/String;",
					"Ljava/lang/StringBuilder;", "Ljava/lang/StringBuffer;",
					"Ljava/lang/CharSequence;"));

	/**
	 * These are VM's that we are not going to process
	 */
	HashSet<VM> no_process_vms;

	/**
	 * A GETFIELD/GETSTATIC of a field declared in one of these classes never taints the loaded
	 * value; see fieldname_is_in_a_sink_class.
	 */
	private static final HashSet<String> TAINT_SINK_CLASSES =
			new HashSet<String>(Arrays.asList("java/io/File",
					"java/io/FileOutputStream", "java/lang/Class",
					"java/net/URL", "java/net/URI"));

	/**
	 * Calls into these classes are not walked (ok_to_process_class). The set is static and is
	 * grown by add_expanded_classes_to_no_process_classes, so the added children stay in it for
	 * every later run in the same JVM. It is also copied into NO_EXPAND_CLASSES.
	 */
	private static final HashSet<String> NO_PROCESS_CLASSES =
			new HashSet<String>(Arrays.asList("com/sun/corba/se/impl/activation/ServerMain",
					"com/sun/corba/se/impl/corba/TCUtility",
					"com/sun/corba/se/impl/io/ValueHandlerImpl",
					"com/sun/jmx/snmp/IPAcl/Parser",
					"com/sun/jndi/cosnaming/ExceptionMapper",
					"com/sun/jndi/toolkit/ctx/PartialCompositeContext",
					"com/sun/org/apache/xerces/internal/impl/xpath/regex/RegularExpression",
					"org/omg/CosNaming/_BindingIteratorStub",
					"org/omg/PortableInterceptor/ObjectIdHelper",
					"org/openorb/rmi/system/ValueHandlerImpl"));

	/**
	 * These classes and all their children are added to NO_PROCESS_CLASSES
	 */
	private static final HashSet<String> CLASSES_TO_EXPAND_AND_ADD_TO_NO_PROCESS_CLASSES =
			new HashSet<String>(
					Arrays.asList("javax/swing/border/Border",
							"com/sun/corba/se/spi/logging/LogWrapperBase",
							"com/sun/jndi/toolkit/ctx/PartialCompositeDirContext",
							"com/sun/org/apache/xerces/internal/xni/parser/XMLParserConfiguration",
							"com/sun/org/apache/xerces/internal/xni/parser/XMLComponent",
							"com/sun/xml/internal/bind/v2/model/core/NonElement",
							"com/sun/xml/internal/ws/api/pipe/Codec",
							"com/sun/xml/internal/ws/api/wsdl/writer/WSDLGeneratorExtension",
							"java/beans/PropertyChangeListener",
							"java/beans/PropertyChangeSupport",
							"javax/imageio/ImageWriter", "java/io/ObjectOutput",
							"java/io/ObjectInput", "java/io/Reader", "java/lang/Throwable",
							"java/rmi/registry/Registry", "java/util/Enumeration",
							"java/util/logging/Handler", "java/util/Random",
							"java/util/ResourceBundle", "java/util/Timer",
							"javax/activation/DataSource", "javax/management/MBeanServerConnection",
							"javax/xml/stream/XMLEventReader",
							"javax/xml/stream/XMLEventWriter",
							"javax/xml/transform/TransformerFactory", "javax/xml/transform/ErrorListener",
							"org/omg/CORBA/TypeCode", "org/w3c/dom/Node", "org/xml/sax/ErrorHandler",
							"org/xml/sax/ContentHandler", "org/xml/sax/XMLReader"));

	/**
	 * If empty, every package is processed.
	 */
	private static final HashSet<String> DO_THESE_PKGS_ONLY =
			new HashSet<String>(Arrays.asList("java/", "com/"));

	/**
	 * Prefixes tested with startsWith in ok_to_process_class. For example, "sun/misc/Unsafe" is
	 * rejected by "sun/" and "javax/swing/JPanel" by "javax/swing/".
	 */
	private static HashSet<String> NO_PROCESS_PACKAGES = new HashSet<String>(
			Arrays.asList("java/awt/", "javax/swing/", "java/beans/", "sun/"));

	/**
	 * Methods that are not processed, together with the same methods in all
	 * children of their classes
	 */
	private static final HashSet<String> NO_PROCESS_METHODS_OR_CHILDREN =
			new HashSet<String>(Arrays.asList(
					"com/apple/laf/AquaMenuUI.paintBackground (Ljava/awt/Graphics;Ljavax/swing/JComponent;II)V",
					"com/sun/corba/se/impl/encoding/CDROutputStream_1_0.alignAndReserve (II)V",
					"com/sun/corba/se/impl/protocol/CorbaClientDelegateImpl.releaseReply (Lorg/omg/CORBA/Object;Lorg/omg/CORBA/portable/InputStream;)V",
					"com/sun/corba/se/impl/encoding/CDRInputStream_1_0.alignAndCheck (II)V",
					"com/sun/corba/se/impl/encoding/CDRInputStream_1_1.alignAndCheck (II)V",
					"com/sun/corba/se/spi/activation/_ServerManagerStub.shutdown (I)V",
					"com/sun/corba/se/spi/orb/Operation.operate (Ljava/lang/Object;)*",
					"com/sun/corba/se/spi/orb/ORB.getORBData ()*",
					"com/sun/corba/se/spi/resolver/Resolver.resolve (Ljava/lang/String;)Lorg/omg/CORBA/Object;",
					"com/sun/jndi/ldap/LdapReferralContext.search (Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;",
					"com/sun/jndi/cosnaming/CNCtx.listBindings (Ljava/lang/String;)Ljavax/naming/NamingEnumeration;",
					"com/sun/org/apache/xml/internal/dtm/DTMAxisIterator.next ()I",
					"com/sun/org/apache/xml/internal/dtm/DTM.getNextAttribute (I)I",
					"com/sun/org/apache/xml/internal/dtm/DTMIterator.nextNode ()I",
					"com/sun/org/apache/xml/internal/security/signature/NodeFilter.isNodeInclude (Lorg/w3c/dom/Node;)I",
					"com/sun/org/apache/xml/internal/security/c14n/implementations/CanonicalizerBase.isVisibleInt (Lorg/w3c/dom/Node;)I",
					"com/sun/org/apache/xml/internal/security/transforms/TransformSpi.enginePerformTransform (Lcom/sun/org/apache/xml/internal/security/signature/XMLSignatureInput;Ljava/io/OutputStream;Lcom/sun/org/apache/xml/internal/security/transforms/Transform;)Lcom/sun/org/apache/xml/internal/security/signature/XMLSignatureInput;",
					"com/sun/org/apache/xalan/internal/xsltc/compiler/Expression.translate (Lcom/sun/org/apache/xalan/internal/xsltc/compiler/util/ClassGenerator;Lcom/sun/org/apache/xalan/internal/xsltc/compiler/util/MethodGenerator;)V",
					"com/sun/org/apache/xalan/internal/xsltc/compiler/Expression.typeCheck (Lcom/sun/org/apache/xalan/internal/xsltc/compiler/SymbolTable;)Lcom/sun/org/apache/xalan/internal/xsltc/compiler/util/Type;",
					"com/sun/org/apache/xalan/internal/xsltc/compiler/SyntaxTreeNode.translate (Lcom/sun/org/apache/xalan/internal/xsltc/compiler/util/ClassGenerator;Lcom/sun/org/apache/xalan/internal/xsltc/compiler/util/MethodGenerator;)V",
					"com/sun/org/apache/xalan/internal/xsltc/compiler/TopLevelElement.translate (Lcom/sun/org/apache/xalan/internal/xsltc/compiler/util/ClassGenerator;Lcom/sun/org/apache/xalan/internal/xsltc/compiler/util/MethodGenerator;)V",
					"com/sun/org/apache/xalan/internal/xsltc/dom/ForwardPositionIterator.reset ()*",
					"com/sun/org/apache/xml/internal/dtm/DTMAxisIterator.setStartNode (I)*",
					"com/sun/org/apache/xml/internal/dtm/ref/DTMAxisIteratorBase.reset ()*",
					"com/sun/org/apache/xml/internal/security/keys/keyresolver/KeyResolverSpi.engineLookupAndResolveSecretKey (Lorg/w3c/dom/Element;Ljava/lang/String;Lcom/sun/org/apache/xml/internal/security/keys/storage/StorageResolver;)Ljavax/crypto/SecretKey;",
					"com/sun/xml/internal/bind/v2/model/core/PropertyInfo.ref ()*",
					"javax/xml/ws/Endpoint.publish (Ljava/lang/String;Ljava/lang/Object;)Ljavax/xml/ws/Endpoint;",
					"javax/xml/ws/Endpoint.publish (Ljava/lang/String;Ljava/lang/Object;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Endpoint;",
					"javax/xml/ws/Endpoint.publish (Ljava/lang/String;)V",
					"com/sun/xml/internal/ws/api/message/Attachment.asByteArray ()[B", "java/applet/AudioClip.loop ()V",
					"java/applet/AudioClip.play ()V", "java/applet/AudioClip.stop ()V", "java/io/Closeable.close ()V",
					"java/io/File.mkdirs ()Z", "java/util/Comparator.compare (Ljava/lang/Object;Ljava/lang/Object;)I",
					"java/util/Iterator.hasNext ()Z", "java/lang/Comparable.compareTo (Ljava/lang/Object;)I",
					"java/util/Map.containsKey (Ljava/lang/Object;)Z", "java/util/Map.containsValue (Ljava/lang/Object;)Z",
					"java/util/Map.equals (Ljava/lang/Object;)Z", "java/util/Map.hashCode ()I", "java/util/Map.isEmpty ()Z",
					"java/util/Map.remove (Ljava/lang/Object;)*", "java/util/Map.size ()I",
					"javax/naming/Context.destroySubcontext (Ljavax/naming/Name;)V",
					"javax/naming/Context.listBindings (Ljava/lang/String;)Ljavax/naming/NamingEnumeration;",
					"javax/naming/Context.lookup (Ljava/lang/String;)*",
					"javax/naming/directory/DirContext.getAttributes (Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;",
					"javax/naming/spi/ObjectFactory.getObjectInstance (Ljava/lang/Object;Ljavax/naming/Name;Ljavax/naming/Context;Ljava/util/Hashtable;)Ljava/lang/Object;",
					"javax/xml/stream/XMLStreamWriter.close ()V", "javax/xml/stream/XMLStreamWriter.flush ()V",
					"javax/xml/stream/XMLStreamWriter.getNamespaceContext ()*",
					"javax/xml/stream/XMLStreamWriter.getProperty ()Ljava/lang/String;",
					"javax/xml/stream/XMLStreamWriter.setNamespaceContext (Ljavax/xml/namespace/NamespaceContext;)V",
					"javax/xml/stream/XMLStreamWriter.writeAttribute (Ljava/lang/String;Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeAttribute (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeAttribute (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeCData (Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeCharacters (Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeCharacters ([CII)V",
					"javax/xml/stream/XMLStreamWriter.writeComment (Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeDefaultNamespace (Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeDTD (Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeEmptyElement (Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeEmptyElement (Ljava/lang/String;Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeEmptyElement (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
					"javax/xml/stream/XMLStreamWriter.writeEndDocument ()V",
					"javax/xml/stream/XMLStreamWriter.writeEndElement ()V",
					"javax/xml/stream/XMLStreamWriter.writeEntityRef (Ljava/lang/String;)V"));

	/**
	 * When a virtual or interface call's receiver type is in this set, the call is bound only to
	 * the method found on that type and not to the overriding methods of its children. Filled
	 * further from NO_PROCESS_CLASSES at the start of track_taint.
	 */
	private static final HashSet<String> NO_EXPAND_CLASSES =
			new HashSet<String>(Arrays.asList(
					"java/io/DataOutput",
					"java/io/FilterInputStream",
					"java/io/InputStream",
					"java/io/OutputStream",
					"java/io/Writer",
					"java/awt/Component$AccessibleAWTComponent",
					"java/lang/Object",
					"java/lang/Runnable",
					"java/util/concurrent/ExecutorService",
					"java/util/concurrent/Callable",
					"java/util/Map",
					"java/text/BreakIterator",
					"java/text/RuleBasedBreakIterator",
					"java/text/DictionaryBasedBreakIterator"));

	/*
	 * Each entry is "parent_class.method descriptor child_class"; a call to the
	 * parent method only expands to the method of the given child class.
	 */
	private static final HashSet<String> LIMITED_EXPANSION_CLASSES =
			new HashSet<String>(Arrays.asList(
					"java/io/OutputStream.<init> (Ljava/lang/String;)V java/io/FileOutputStream",
					"java/io/OutputStream.<init> (Ljava/lang/String;Z)V java/io/FileOutputStream"));

	/**
	 * Initialized from LIMITED_EXPANSION_CLASSES.
	 **/
	private static Hashtable<String, VM> limited_expansion_class;

	/**
	 * Matched against VM.full_methodname(), which elsewhere is followed by a separate descriptor.
	 * The entries therefore carry no descriptor and block child expansion for every overload of
	 * the name.
	 */
	private static final HashSet<String> NO_EXPAND_METHODS =
			new HashSet<String>(Arrays.asList(
					"java/io/ObjectStreamField.clone",
					"java/util/regex/Pattern$Node.study",
					"java/util/regex/Pattern$Node.match",
					"java/util/Iterator.next",
					"java/util/Iterator.remove"));

	/**
	 * When true, the tainted-entry-point mode creates NPF, which loads earlier field taint paths,
	 * gets new paths from possibly_taint_multiple_fields(_2) and writes them back at the end. NPF
	 * is static and is shared by all instances.
	 */
	private static boolean DO_NPF = false;

	private static NonPublicFieldTaintPaths NPF;

	/**
	 * Compile-time switch that decides whether track_taint reads the per-sink no-process-methods
	 * file.
	 */
	private static final boolean DO_READ_NO_PROCESS_METHODS_FILE = false;

	private static final boolean OUTPUT_METHOD_TIMINGS = false;
	private PrintWriter METHOD_TIMINGS_writer;
	private final int METHOD_TIMINGS_LONG_TIME = 10 * 60 * 1000; // 10 minutes
	private final String METHOD_TIMINGS_FILENAME = "method_timings";

	private static final boolean OUTPUT_EXPANSION_COUNTS = false;

	/**
	 * do_repoint_timing writes a line only for calls that expand to more than this many target
	 * methods.
	 */
	private static final int LARGE_NUMBER_OF_CHILDREN_TIMING = 19;
	private static final int A_LOT_OF_MICROSEX_TIMING = 500;
	private static final String EXPANSION_COUNTS_FILE = "verifier_timing";
	/**
	 * Opened lazily by do_repoint_timing and closed and nulled at the end of track_taint.
	 * EXPANSION_WRITER_COUNT triggers a flush on every 32nd write: the post-increment test passes
	 * when the count is 31, and the count is then reset to 0.
	 */
	private BufferedWriter EXPANSION_COUNTS_WRITER;
	private int EXPANSION_WRITER_COUNT;

	/**
	 * Classes and calls that could not be found in Visitations
	 */
	final HashSet<String> lazy_missing_from_visitations = new HashSet<String>();

	/**
	 * Resource index used for public fields, whose taint source is unknown
	 */
	static final int PUBLIC_FIELD_UNKNOWN_TAINT_INDEX = -100;

	/**
	 * File containing the list of non-public tainted fields
	 **/
	private static final String PRIVATE_TAINTED_FIELDS_FILE_NAME =
			"nonpublic_tainted_fields";

	/**
	 * Taint record for one field, stored in tainted_fields under "class.field". Public entries
	 * come from add_all_public_fields with PUBLIC_FIELD_UNKNOWN_TAINT_INDEX and no source.
	 * Non-public entries are created when a tainted value is stored into the field, or when the
	 * field is read back from the non-public fields file. Only non-public entries are written to
	 * that file.
	 */
	static class TaintedField {

		/**
		 * Decides whether write_nonpublic_tainted_fields_file and
		 * debug_print_all_nonpublic_tainted_fields include the field; public entries are never
		 * written out.
		 */
		private final boolean is_public;

		/**
		 * This is the descriptor
		 */
		private final String desc;

		/**
		 * Changed by later stores into the field unless the new index is -1, so it holds the most
		 * recent known source.
		 */
		private int resource_index;

		/**
		 * The store instruction that last tainted the field. form_taint_trace appends it and then
		 * stops, which makes it the source end of traces that pass through the field. It is null
		 * for public fields and for fields read from the file.
		 */
		AsmLine who_tainted_this_field;

		TypeElem source_of_taint_typeElem;

		/**
		 * Filled by process_android_resource_taint when a sink trace contains a read of this
		 * field. The sink is stored by name in the String set when it is not in Visitations, and
		 * by its VM in the other set otherwise.
		 */
		HashSet<String> this_field_taints_these_sinks = new HashSet<String>();

		HashSet<VM> this_field_taints_these_sinks_vm = new HashSet<VM>();

		/**
		 * Keeps the descriptor as given; entries read from the fields file pass null, which
		 * debug_print_all_nonpublic_tainted_fields shows as blank.
		 */
		public TaintedField(final boolean is_public,
				final String desc,
				final int resource_index,
				final AsmLine who_tainted_this_field,
				TypeElem source_of_taint_typeElem) {

			this.is_public = is_public;
			this.desc = desc;
			this.resource_index = resource_index;
			this.who_tainted_this_field = who_tainted_this_field;
			this.source_of_taint_typeElem = source_of_taint_typeElem;
		}
	}

	/**
	 * key is the class name and a . concatenated with the field name
	 */
	final static Hashtable<String, TaintedField> tainted_fields =
			new Hashtable<String, TaintedField>();

	/**
	 * Padding source for CallStack.blanks; BLANK_LEN is its length.
	 */
	private static final String BLANKS =
			"                                                                                          ";

	/**
	 * Scans every key of tainted_fields and keeps the part after the first '.' when the part
	 * before it equals the class name. For example, the key "a/b/C.count" yields "count" for class
	 * "a/b/C". Class names use '/' rather than '.', so the first dot separates the class from the
	 * field. The cost grows with the size of the table on every call.
	 */
	private Vector<String> get_tainted_fields_in_class(
			final VerifierClassNode classnode) {

		final String class_name = classnode.name;
		final Vector<String> return_vector = new Vector<String>();

		String classname;

		for (final Enumeration e = tainted_fields.keys(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();

			classname = key.substring(0, key.indexOf('.'));
			if (class_name.equals(classname)) {
				return_vector.add(key.substring(key.indexOf('.') + 1));
			}
		}

		return return_vector;
	}

	/**
	 * If this VM had been previously visited with the passed in
	 * tainted_param_list_bits, then return true, else record the bits and
	 * return false.
	 */
	private boolean vm_has_been_called(
			final Hashtable<VM, Integer> method_param_list_table,
			final VM vm,
			final int tainted_param_list_bits) {
		// method_param_list_table maps each VM to the union of every tainted-parameter bit set it
		// was walked with during this table's lifetime.
		final Integer I_old_bits = method_param_list_table.get(vm);

		boolean previously_called;
		// First sighting: the bits are recorded and the call is reported as new, even when no
		// parameter is tainted (bits 0).
		if (I_old_bits == null) {
			method_param_list_table.put(vm, Integer.valueOf(tainted_param_list_bits));
			previously_called = false;
		} else {
			// (old ^ new) & new equals new & ~old, the bits that are tainted now but were not
			// before. Example: old 0b101 and new 0b001 give 0b100 & 0b001 = 0, so the call is a
			// repeat. New 0b011 gives 0b110 & 0b011 = 0b010, so the table becomes 0b111 and the
			// method is walked again.
			final boolean old_contains_new =
					((I_old_bits.intValue() ^ tainted_param_list_bits)
							& tainted_param_list_bits) == 0;

			if (old_contains_new) {
				previously_called = true;
			} else {
				method_param_list_table.put(vm,
						Integer.valueOf(I_old_bits.intValue()
								| tainted_param_list_bits));

				previously_called = false;
			}
		}

		return previously_called;
	}

	/**
	 * Tries the exact "class.field" key first, then the defining class's key from
	 * visitations.find_field, for a field inherited from a parent. Returns null when neither key
	 * is tainted.
	 */
	static TaintedField tf_from_fieldname(final Visitations visitations,
			final String fieldname) {
		TaintedField tf = tainted_fields.get(fieldname);

		if (tf == null) {
			// the field may be defined in a parent class
			final String fieldname_def =
					visitations.find_field(fieldname);

			if (fieldname_def != null) {
				tf = tainted_fields.get(fieldname_def);
			}
		}

		return tf;
	}

	private int resource_index_from_fieldname(final Visitations visitations,
			final String fieldname) {
		final TaintedField tf =
				tf_from_fieldname(visitations, fieldname);
		// -1 marks an untainted field and is distinct from PUBLIC_FIELD_UNKNOWN_TAINT_INDEX, which
		// marks a tainted public field with no known source.
		return tf == null ? -1 : tf.resource_index;
	}

	/**
	 * Returns the passed in field, or one of its definitions in related
	 * classes, if it is tainted; otherwise null.
	 */
	private String getfield_return_a_tainted_field(
			final Visitations visitations,
			final String owner) {

		// owner is a full "class.field" name, as the GETFIELD handler passes getClassName(). The
		// exact key is tried first. Otherwise the first tainted name among
		// visitations.find_all_fields is returned, so callers must look up tainted_fields with the
		// returned key, not with owner.
		TaintedField tf = tainted_fields.get(owner);

		String ret = null;
		if (tf == null) {
			for (final String fieldName : visitations.find_all_fields(owner)) {
				tf = tainted_fields.get(fieldName);
				if (tf != null) {
					ret = fieldName;
					break;
				}
			}
		} else {
			ret = owner;
		}

		return ret;
	}

	/**
	 * Adds every public non-final field of a taint type to tainted_fields.
	 *
	 * @param class_node
	 *            The class we are investigating.
	 */
	private boolean add_all_public_fields(final ClassNode class_node) {
		// Returns true when at least one new key was added. Existing entries are left untouched,
		// so a field already tainted from a real source keeps that source and index.
		boolean added_another_field_value = false;

		for (final FieldNode fieldNode : ((List<FieldNode>) class_node.fields)) {

			int m = fieldNode.access;

			// Only public, non-final fields of a field taint type qualify; final fields are
			// skipped because their value cannot be assigned from outside.
			if ((m & Opcodes.ACC_PUBLIC) > 0
					&& (m & Opcodes.ACC_FINAL) == 0
					&& is_field_taint_type(fieldNode.desc)) {

				final String field_name = fieldNode.name;
				final String fullyqualified_field_name =
						class_node.name + "." + field_name;

				if (!tainted_fields.containsKey(fullyqualified_field_name)) {
					added_another_field_value = true;

					tainted_fields.put(fullyqualified_field_name,
							new TaintedField(true,
									fieldNode.desc,
									PUBLIC_FIELD_UNKNOWN_TAINT_INDEX,
									null, null));
				}
			}
		}

		return added_another_field_value;
	}

	private static final int BLANK_LEN = BLANKS.length();

	/**
	 * One distinct source-to-sink trace for a resource index, together with the call stacks that
	 * reached it, capped at MAX_STACK_COLLECTION_SIZE. The VM vector and the line-number vector
	 * are parallel: entry i of each describes the same stack path.
	 */
	private class SrcToSnk {

		private final Vector<AsmLine> srcsnk_trace;
		private final Vector<Vector<VM>> srcsnk_stack_collection_vm;
		private final Vector<Vector<String>> srcsnk_linenumbers_collection;
		private final int srcsnk_resource_index;

		SrcToSnk(final int srcsnk_resource_index,
				final Vector<AsmLine> srcsnk_trace,
				final Vector<VM> srcsnk_stack_vm,
				final Vector<String> srcsnk_stack_linenumbers) {
			this.srcsnk_trace = srcsnk_trace;
			srcsnk_stack_collection_vm = new Vector<Vector<VM>>();
			// The stacks are cloned because CallStack keeps pushing and popping its own vectors
			// after this trace is recorded.
			srcsnk_stack_collection_vm.add((Vector<VM>) srcsnk_stack_vm.clone());

			srcsnk_linenumbers_collection = new Vector<Vector<String>>();
			srcsnk_linenumbers_collection.add((Vector<String>) srcsnk_stack_linenumbers.clone());

			this.srcsnk_resource_index = srcsnk_resource_index;
		}

		/**
		 * A stack counts as already stored only when both its method vector and its line-number
		 * vector equal the pair stored at the same index. The same methods reached from different
		 * call lines count as different paths.
		 */
		private boolean srcsnk_current_stack_is_in_trace_vm(
				final Vector<VM> current_stack_vm,
				final Vector<String> current_stack_linenumbers) {

			boolean found_it = false;

			if (srcsnk_stack_collection_vm.size() == 0) {
				found_it = false;
			} else {
				int i = 0;

				// Stops at the first full match; i keeps stepping past pairs whose method vectors
				// differ.
				while (!found_it && i < srcsnk_stack_collection_vm.size()) {

					// if the methods are different, then the stack is
					// different
					found_it = current_stack_vm.equals(srcsnk_stack_collection_vm.elementAt(i));

					// if line numbers on stack are different, then the stack
					// is different
					if (found_it) {
						found_it = current_stack_linenumbers.equals(srcsnk_linenumbers_collection
								.elementAt(i));
					}
					i++;
				}
			}

			return found_it;
		}

		private void srcsnk_add_unique_stack_to_trace_vm(
				final Vector<VM> current_stack_vm,
				final Vector<String> current_stack_linenumbers) {
			final Vector<VM> copy = (Vector<VM>) current_stack_vm.clone();

			srcsnk_stack_collection_vm.add(copy);

			final Vector<String> linenumbers =
					(Vector<String>) current_stack_linenumbers.clone();

			srcsnk_linenumbers_collection.add(linenumbers);
		}

		/**
		 * process_android_resource_taint compares this size with MAX_STACK_COLLECTION_SIZE before
		 * adding another stack.
		 */
		private int stack_collection_size_vm() {
			return srcsnk_stack_collection_vm.size();
		}
	}

	/**
	 * Traces collected so far. loop_thru_tainted_entry_points replaces this vector after printing
	 * each entry point, so its traces are per entry point. The other modes accumulate traces over
	 * every entry point and every pass.
	 */
	private Vector<SrcToSnk> srctosnk_paths = new Vector<SrcToSnk>();

	public int get_srcsnk_trace_collection_size() {
		return srctosnk_paths.size();
	}

	/**
	 * The index ranges from 0 to get_srcsnk_trace_collection_size() - 1. The returned vector is
	 * the stored trace itself, sink call first and source last.
	 */
	public Vector<AsmLine> get_trace_amlines_at(
			final int indexOf_id_returns_taint) {
		return srctosnk_paths.elementAt(indexOf_id_returns_taint).srcsnk_trace;
	}

	/**
	 * Search to see if the passed in source to sink trace already exists.
	 */
	private SrcToSnk find_srctosnk_containing_trace(
			final int resource_index,
			final Vector<AsmLine> trace) {

		// Linear scan. A match needs the same resource index and an equal trace vector, compared
		// element by element in order, so the same lines reached from a different source index
		// form a separate SrcToSnk.
		SrcToSnk found = null;

		int i = 0;
		while (found == null && i < srctosnk_paths.size()) {
			final SrcToSnk srctosnk = srctosnk_paths.elementAt(i);

			if (srctosnk.srcsnk_resource_index == resource_index) {
				if (srctosnk.srcsnk_trace.equals(trace)) {
					found = srctosnk;
				}
			}
			i++;
		}

		return found;
	}

	/**
	 * The stack of methods currently being traversed.
	 */
	public class CallStack {

		/**
		 * Three parallel vectors: the methods, their "class.method desc" names, and for each frame
		 * the line at which it made the call to the next frame. recursive_traversal pushes on
		 * entry and pops at the end; process_android_resource_taint pushes and pops a frame for a
		 * sink.
		 */
		private final Vector<VM> current_stack_vms = new Vector<VM>();
		private final Vector<String> current_stack = new Vector<String>();
		private final Vector<String> current_linenumbers = new Vector<String>();

		CallStack() {
		}

		/**
		 * Called before each entry point so that frames from the previous traversal do not remain
		 * at the bottom of the stack.
		 */
		private void new_callstack() {

			current_stack_vms.removeAllElements();
			current_stack.removeAllElements();
			current_linenumbers.removeAllElements();
		}

		/**
		 * Pushes onto all three vectors together. The line number starts as an empty string until
		 * attach_line_number fills it in just before a call leaves this frame.
		 */
		private void add_to_current_stack(
				final VM vm,
				final String class_name,
				final String method_name,
				final String descriptor) {

			current_stack_vms.add(vm);

			final String entry = class_name + '.' + method_name + ' ' + descriptor;
			current_stack.add(entry);

			// no line number yet
			current_linenumbers.add("");
		}

		/**
		 * Attaches the line number to the last element in the stack.
		 */
		private void attach_line_number(final int linenumber) {
			// Replaces the top frame's line entry, so it must follow add_to_current_stack; on an
			// empty vector the index is -1 and remove throws. A frame that makes several calls
			// ends up showing only its latest call line.
			current_linenumbers.remove(current_linenumbers.size() - 1);

			final Integer I = Integer.valueOf(linenumber);
			current_linenumbers.add(I.toString());
		}

		private void create_gold_common(
				final Visitations visitations,
				final String outfile)
				throws MsgException {

			FileWriter file_writer = null;

			try {
				final File gold_file = new File(outfile);
				file_writer = new FileWriter(gold_file);
				final PrintWriter p = new PrintWriter(file_writer);

				for (int j = 0; j < srctosnk_paths.size(); j++) {
					p.println(j + 1);

					int previous_line = -1;
					final Vector<AsmLine> trace =
							srctosnk_paths.elementAt(j).srcsnk_trace;

					// The trace is stored sink first and source last, so the loop runs backwards
					// to print in data-flow order.
					for (int i = (trace.size() - 1); i >= 0; i--) {
						final AsmLine asmline = trace.elementAt(i);

						final int lineNumber = asmline.getLineNumber();
						// do not consecutively print out repeated line
						// numbers
						if (lineNumber != previous_line) {
							previous_line = lineNumber;
							final String classname =
									asmline.vm_of_asmline.get_classnode().name;
							p.println(classname + ' ' + lineNumber);
						}
					}
				}

				System.out.println("SUCCESS Created file:" + outfile);
			} catch (final IOException e) {
				throw new MsgException("ERROR Creating " + outfile + '\n' + e.toString());
			} finally {
				try {
					if (file_writer != null) {
						file_writer.close();
					}
				} catch (final Exception e) {
					// ignore
				}
			}
		}

		/**
		 * Adds the sink to the current call record of every method on the stack, from the top
		 * frame down to the entry point, so each caller knows which sinks lie beneath it.
		 */
		void add_unique_taint_sink_up_stack(
				final VM sink_vm) {
			for (int i = (current_stack_vms.size() - 1); i >= 0; i--) {
				current_stack_vms.elementAt(i).add_sink_to_current_vmcall(sink_vm);
			}
		}

		/**
		 * Same walk as the single-sink overload, for a set of sinks reused from an earlier call
		 * record by should_process_this_vm.
		 */
		void add_unique_taint_sink_up_stack(
				final HashSet<VM> list_of_cumulative_sinks) {
			for (int i = (current_stack_vms.size() - 1); i >= 0; i--) {
				current_stack_vms.elementAt(i).add_sinks_to_current_vmcall(list_of_cumulative_sinks);
			}
		}

		void add_shortcut_vm_to_entry_point_debug(
				final VM shortcut_vm,
				final int resource_index) {

			// Element 0 is the entry point because new_callstack empties the stack before each
			// traversal; this throws if the stack is empty.
			final VM entry_point_vm = current_stack_vms.elementAt(0);
			entry_point_vm.add_shortcut_debug(shortcut_vm, resource_index);
		}

		private boolean method_is_in_callstack(
				final VM vm) {
			return current_stack_vms.contains(vm);
		}

		/**
		 * Pop the top method off each of the stacks
		 */
		private void pop() {

			// The name vector and the line-number vector are always pushed together, so the second
			// size check covers both of them.
			if (current_stack_vms.size() > 0) {
				current_stack_vms.remove(current_stack_vms.size() - 1);
			}

			if (current_stack.size() > 0) {
				current_stack.remove(current_stack.size() - 1);
				current_linenumbers.remove(current_linenumbers.size() - 1);
			}
		}

		/**
		 * Two spaces of indentation per frame. Past BLANK_LEN, each whole BLANK_LEN chunk is shown
		 * as one '<' followed by the leftover spaces; for example, a depth of 2 * BLANK_LEN + 6
		 * prints "<<" and six spaces.
		 */
		private String blanks() {
			final int depth = current_stack.size() * 2;
			String ret;
			if (depth <= BLANK_LEN) {
				ret = BLANKS.substring(0, depth);
			} else {

				final int remainder = depth % BLANK_LEN;

				final int count = depth / BLANK_LEN;
				String too_big = "";
				for (int i = 0; i < count; i++) {
					too_big += '<';
				}

				ret = too_big + BLANKS.substring(0, remainder);
			}

			return ret;
		}

		public Vector<VM> get_current_stack_clone_vm() {
			return (Vector<VM>) current_stack_vms.clone();
		}
	}

	/**
	 * Prints every trace in srctosnk_paths: its number, source name, source kind, sink, compact
	 * line list, full instruction list, and every stored stack path. entry_point_index is used
	 * only for the entry-point name, both in the zero-trace message and in the tainted-entry-point
	 * mode.
	 */
	private void srcsnk_print_stack_collection_vm(
			final Visitations visitations,
			final String resource_name_separated,
			final int entry_point_index) {

		final int collection_size = srctosnk_paths.size();

		final String pluralize = collection_size == 1 ? "" : "s";

		System.out.print(collection_size + " dangerous call" + pluralize);
		if (collection_size == 0) {
			System.out.println(" Entry point:" + entry_points.elementAt(entry_point_index));
		} else {
			System.out.println();
		}

		for (int i = 0; i < collection_size; i++) {

			String source = null;
			final SrcToSnk srcsnk = srctosnk_paths.elementAt(i);

			String resource_name;
			// In the tainted entry point mode (TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE) the
			// entry point name is shown. Otherwise the resource index picks the name, and -100
			// means a public field.
			if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE) != 0) {
				// In the tainted-entry-point mode the tainted parameters of the entry point are
				// the source, so its name stands in for a resource name.
				resource_name = entry_points.elementAt(entry_point_index);
			} else if (srcsnk.srcsnk_resource_index == PUBLIC_FIELD_UNKNOWN_TAINT_INDEX) {
				resource_name = "public field";
			} else {
				resource_name = ANDROID_RESOURCE.elementAt(srcsnk.srcsnk_resource_index);
			}

			System.out.println("Dangerous call:" + (i + 1) + " Entry point: " + resource_name);

			final Vector<AsmLine> trace = srcsnk.srcsnk_trace;

			// the source is either a field read by the last or second to last
			// trace line, or a method
			int t = trace.size() - 1;
			// The trace ends at the source. When the value came through a field, the last element
			// is the store that tainted the field and the one before it is the GETFIELD/GETSTATIC
			// read (see form_taint_trace), so both are checked.
			if (t >= 0) {
				final AsmLine trace_list_element = trace.elementAt(t);
				if (trace_list_element.getOpcode() == Opcodes.GETFIELD
						|| trace_list_element.getOpcode() == Opcodes.GETSTATIC) {

					source = trace_list_element.getClassName();
				}
			}

			// t-- > 0 tests the old value and then steps back one. With a single-element trace t
			// is 0, so the second check is skipped.
			if (source == null && t-- > 0) {

				final AsmLine trace_list_element = trace.elementAt(t);
				if (trace_list_element.getOpcode() == Opcodes.GETFIELD
						|| trace_list_element.getOpcode() == Opcodes.GETSTATIC) {

					source = trace_list_element.getClassName();
				}
			}

			final String fieldOrMethodName =
					source == null ? "(method) " : " (field) ";
			final String source_or_resource_name = source == null ? resource_name : source;
			System.out.println("        " + fieldOrMethodName + "Taint source:" + source_or_resource_name);

			// The sink is the top frame of the first stored stack, because
			// process_android_resource_taint pushes the sink frame before it creates the SrcToSnk.
			final Vector<VM> collection_stack_vms = srcsnk.srcsnk_stack_collection_vm.elementAt(0);
			final VM sink_vm = collection_stack_vms.elementAt(collection_stack_vms.size() - 1);

			final String sink = sink_vm.get_full_method_name() + ' '
					+ sink_vm.get_formal_params();

			System.out.println("                 Taint sink:  " + sink);

			{
				/*
				 * print all line numbers visited
				 */

				System.out.print("  Trace of taint from source to sink:");

				int previous_line = -1;

				boolean is_first_output = true;
				// Prints distinct consecutive line numbers from source to sink, separated by
				// commas; null entries are skipped.
				for (int j = trace.size() - 1; j >= 0; j--) {

					final AsmLine asmline = trace.elementAt(j);
					if (asmline != null) {

						final int lineNumber = asmline.getLineNumber();
						// do not consecutively print out repeated line
						// numbers
						if (previous_line != lineNumber) {

							if (is_first_output) {
								is_first_output = false;
							} else {
								System.out.print(",");
							}
							System.out.print(lineNumber);

							previous_line = lineNumber;
						}
					}
				}

				System.out.println();
			}

			for (int j = trace.size() - 1; j >= 0; j--) {

				final AsmLine asmline = trace.elementAt(j);
				if (asmline != null) {
					final String O;
					O = asmline.toString_for_trace_output(visitations,
							false, entry_points);

					System.out.println("   " + O);
				}
			}

			{
				// also print out all stack paths that lead to this trace

				final String must_pluralize = srcsnk.srcsnk_stack_collection_vm.size() > 1 ? "are " : "is ";
				final String be_pluralize = srcsnk.srcsnk_stack_collection_vm.size() > 1 ? "s" : "";

				System.out.println("  There " + must_pluralize +
						srcsnk.srcsnk_stack_collection_vm.size() +
						" stack path" + be_pluralize +
						" to the above dangerous source-sink trace:");

				// Stack paths are numbered from 0, unlike the dangerous calls, which are numbered
				// from 1.
				for (int j = 0; j < srcsnk.srcsnk_stack_collection_vm.size(); j++) {
					System.out.println("     Stack path:" + j);

					final Vector<VM> vms = srcsnk.srcsnk_stack_collection_vm.elementAt(j);
					final Vector<String> linenumbers =
							srcsnk.srcsnk_linenumbers_collection.elementAt(j);

					for (int k = 0; k < vms.size(); k++) {
						final String line_number = linenumbers.elementAt(k);
						final VM mvm = vms.elementAt(k);
						final String method_name =
								mvm.get_full_method_name() + ' ' + mvm.get_formal_params();

						String plus_or_minus = "";
						// A frame whose "class.method desc" matches an entry_points string exactly
						// is marked with '-' so that the starting frame stands out.
						if (entry_points.contains(method_name)) {
							plus_or_minus = "-";
						} else {
							plus_or_minus = " ";
						}

						System.out.println("      " + plus_or_minus +
								method_name + (line_number.length() == 0 ? ""
										: "  line:" + line_number));
					}
				}

			}
		}

		System.out.println();
	}

	/**
	 * True if the class of the fully qualified field name is a taint sink
	 * class.
	 */
	private boolean fieldname_is_in_a_sink_class(final String str) {
		boolean ret = false;
		// str must contain a '.'; without one indexOf returns -1 and substring throws.
		final String class_name = str.substring(0, str.indexOf('.'));

		if (TAINT_SINK_CLASSES.contains(class_name)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Determine if method is an entry point.
	 *
	 * @param class_node
	 *            Class.
	 * @param method_node
	 *            Our method.
	 * @return true if program entry
	 * @throws MsgException
	 */
	private boolean is_entry_point(final ClassNode class_node, final MethodNode method_node)
			throws MsgException {

		// With TRACK_ANDROID_RSRC_TAINT only an exact "class.name desc" match counts, so entries
		// must use the same single space before the descriptor.
		boolean is_entry_point;

		// With TRACK_ANDROID_RSRC_TAINT only an exact "class.name desc" match in entry_points
		// counts, and an empty list throws. Without it every public method is an entry point.
		if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) > 0) {
			if (entry_points == null || entry_points.size() == 0) {
				throw new MsgException(
						"No entry points have been specified.\nCall Tracks.set_entry_points(Vector<String>) with entry points.");
			} else {
				final String full_method_name =
						class_node.name + '.' + method_node.name +
						' ' + method_node.desc;

				is_entry_point = entry_points.contains(full_method_name);
			}

		} else {
			// otherwise it is just a public method
			is_entry_point = (method_node.access & Opcodes.ACC_PUBLIC) > 0;
		}

		return is_entry_point;
	}

	/**
	 * Classes whose mark is not 1 are included whatever their package. A class with mark 1 is
	 * included only when its name starts with one of the DO_THESE_PKGS_ONLY prefixes; for example,
	 * with "java/" and "com/", a mark-1 class "org/x/Y" is skipped.
	 */
	private boolean do_this_pkg(final VerifierClassNode cur_class_node) {
		// if DO_THESE_PKGS_ONLY is empty, everything is included; otherwise
		// only application classes in the listed packages are included

		boolean do_this_pkg = true;

		if (DO_THESE_PKGS_ONLY.size() == 0) {
			do_this_pkg = true;
		} else {
			if (cur_class_node.get_mark() == 1) {

				final String className = cur_class_node.name;

				do_this_pkg = false;

				final Iterator<String> iter = DO_THESE_PKGS_ONLY.iterator();
				while (!do_this_pkg && iter.hasNext()) {
					if (className.startsWith(iter.next())) {
						do_this_pkg = true;
					}
				}
			}
		}

		return do_this_pkg;
	}

	/**
	 * Returns NO_PROCESS_CLASSES together with all children of the classes in
	 * CLASSES_TO_EXPAND_AND_ADD_TO_NO_PROCESS_CLASSES.
	 */
	public HashSet<String> get_all_no_process_classes() {
		// Builds the same set that add_expanded_classes_to_no_process_classes produces, but in a
		// copy, so NO_PROCESS_CLASSES is left unchanged. A listed class missing from ParentTree
		// adds nothing.
		final HashSet<String> return_set = new HashSet<String>(NO_PROCESS_CLASSES);

		for (final String className : CLASSES_TO_EXPAND_AND_ADD_TO_NO_PROCESS_CLASSES) {
			final TreeNode parent = ParentTree.findClassName(className);
			if (parent != null) {
				final HashSet<TreeNode> children = new HashSet<TreeNode>();
				ParentTree.find_all_children_of_treenode(children, parent);

				for (TreeNode tn : children) {
					return_set.add(tn.get_className());
				}
			}
		}

		return return_set;
	}

	/**
	 * Changes the static NO_PROCESS_CLASSES. It must run before
	 * add_no_process_classes_to_no_expand_classes so that the added children are also kept from
	 * expansion; track_taint calls the two in that order.
	 */
	private void add_expanded_classes_to_no_process_classes() {
		for (final String className : CLASSES_TO_EXPAND_AND_ADD_TO_NO_PROCESS_CLASSES) {
			final TreeNode parent = ParentTree.findClassName(className);
			if (parent != null) {
				final HashSet<TreeNode> children = new HashSet<TreeNode>();
				ParentTree.find_all_children_of_treenode(children, parent);

				for (TreeNode tn : children) {
					NO_PROCESS_CLASSES.add(tn.get_className());
				}
			}
		}
	}

	private void add_no_process_classes_to_no_expand_classes() {
		// A class that is never processed is also never expanded to its children, so calls on it
		// resolve to at most the one method found on the receiver type.
		NO_EXPAND_CLASSES.addAll(NO_PROCESS_CLASSES);
	}

	/**
	 * Prints all entry points
	 *
	 * @param visitations
	 *            Visitations with list of my_class_nodes.
	 * @throws MsgException
	 */
	private void debug_output_entry_points(final Visitations visitations)
			throws MsgException {
		System.out.print("\nList of entry points");
		if ((debug_level & AsmOutput.TRACK_ANDROID_FIELDS) > 0) {
			System.out.println("(public methods)");
		} else if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) > 0) {
			System.out.println("(from call to set_entry_points())");
		} else {
			System.out.println();
		}

		// The "public methods" line counts methods for which is_entry_point holds, which in
		// TRACK_ANDROID_RSRC_TAINT mode means the listed entry points rather than public methods.
		int cnt_uncalled = 0;
		int cnt_entr_ps = 0;
		int cnt_not_entr_ps = 0;

		for (final VerifierClassNode class_node : visitations.getMyClassNodes()) {

			if (do_this_pkg(class_node)) {
				for (final MethodNode method_node : visitations.getMethods(class_node)) {

					if (visitations.is_uncalled_method(class_node, method_node)) {
						++cnt_uncalled;
					}

					if (is_entry_point(class_node, method_node)) {
						System.out.println("  " + class_node.name + '.'
								+ method_node.name + ' ' + method_node.desc);

						++cnt_entr_ps;
					} else {
						++cnt_not_entr_ps;
					}
				}
			}
		}

		System.out.println();
		System.out.println("public     methods:" + cnt_entr_ps);
		System.out.println("non-public methods:" + cnt_not_entr_ps);
		System.out.println("uncalled   methods:" + cnt_uncalled);
	}

	/**
	 * Prints the tainted fields of every class.
	 *
	 * @param visitations
	 *            Visitations with list of my_class_nodes.
	 */
	private void debug_output_public_fields(final Visitations visitations) {
		System.out.println("\nList of public fields:");

		final ArrayList<VerifierClassNode> cls_nodes =
				visitations.getMyClassNodes();

		// Lists every key in tainted_fields for each included class, public or not, so after
		// non-public taint has been found those fields are shown here as well.
		boolean no_public_fields = true;

		for (final VerifierClassNode class_node : cls_nodes) {
			if (do_this_pkg(class_node)) {
				boolean first_entry = true;

				final Vector<String> stdlib_public_fields =
						get_tainted_fields_in_class(class_node);

				if (stdlib_public_fields.size() > 0) {
					no_public_fields = false;
				}

				for (final String entry : stdlib_public_fields) {
					if (first_entry) {
						first_entry = false;
						System.out.println("  " + class_node.name);
					}

					System.out.println("    " + entry);
				}
			}
		}

		if (no_public_fields) {
			System.out.println("No public fields.");
		}

		System.out.println();
	}

	/**
	 * Reads the methods that should not be processed from the file
	 * "<class of the first dangerous call>.no_process_methods".
	 */
	private void read_no_process_methods_from_file(
			final Visitations visitations) {

		// The file name is the simple class name of the first sink in iteration order plus this
		// extension. For example, "java/io/PrintStream.println (I)V" has its first '.' after
		// PrintStream and its last '/' before that, which gives "PrintStream.no_process_methods".
		final String FILENAME_EXTENSION = ".no_process_methods";

		String filename = null;

		LineNumberReader line_reader = null;

		try {
			final Iterator<String> iter = DANGEROUS_CALLS.iterator();
			if (iter.hasNext()) {
				final String dangerous_call = iter.next();

				final int last_dot = dangerous_call.indexOf(".");

				final int start_class_name;
				if (last_dot == -1) {
					start_class_name = -1;
				} else {
					start_class_name =
							dangerous_call.lastIndexOf("/", last_dot);
				}

				if (start_class_name != -1) {
					final String class_name = dangerous_call.substring(start_class_name + 1, last_dot);

					filename = class_name + FILENAME_EXTENSION;

					final File file = new File(filename);

					final FileReader file_reader = new FileReader(file);

					final BufferedReader buffered_reader =
							new BufferedReader(file_reader);

					line_reader = new LineNumberReader(buffered_reader);

					String line = null;
					while ((line = line_reader.readLine()) != null) {
						line = line.trim();

						try {
							// Blank lines and lines starting with '#' are skipped. Each remaining
							// line must name a method that visitations.get_VisitedMethod can find;
							// a bad line only prints a warning and reading continues.
							if (!line.equals("") && !line.startsWith("#")) {
								final VM vm = visitations.get_VisitedMethod(line);

								if (vm == null) {
									System.out.println("WARNING: bad method name listed in file:"
											+ filename + "  L"
											+ " ine:" + line_reader.getLineNumber() + '\n' + line);
								} else {
									// no_process_vms must already exist; track_taint builds it
									// just before calling this method.
									no_process_vms.add(vm);
								}
							}
						} catch (final Exception e) {
							System.out.println("WARNING: Error reading file:"
									+ filename + "  Line:" +
									line_reader.getLineNumber()
									+ '\n' + e.toString());
						}
					}
				}
			}
		} catch (final FileNotFoundException e) {
			// no file, nothing to read
		} catch (final IOException e) {
			System.out.println("WARNING: Error to reading file:"
					+ (filename == null ? "unable to form file name" : filename)
					+ '\n' + e.toString());
		} finally {

			if (line_reader != null) {
				try {
					line_reader.close();
				} catch (final Exception e) {
					// ignore
				}
			}
		}
	}

	public boolean track_taint(
			final Visitations visitations,
			final int debug_level)
			throws MsgException {

		boolean ret = false;

		// Bits of debug_level as used here: TRACK_ANDROID_RSRC_TAINT uses entry points from
		// set_entry_points, TRACK_ANDROID_FIELDS uses public methods, TRACK_TAINT_DISPLAY_ALL and
		// TRACK_TAINT_DISPLAY_TRAVERSALS print progress, TRACK_TAINT_CREATE_GOLD writes a gold
		// file, QUIET suppresses reports, and TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE runs the
		// tainted entry point mode.
		this.debug_level = debug_level;

		// One call stack for the whole fixed-point loop, emptied before each entry point; the
		// tainted-entry-point mode builds its own stacks.
		CallStack callStack = new CallStack();

		// ClassSummaries must be initialised before the traversal, because classes_summary is
		// consulted at almost every call.
		ClassSummaries.init_ClassSummaries(visitations);

		add_expanded_classes_to_no_process_classes();
		add_no_process_classes_to_no_expand_classes();
		identify_classes_missing_from_class_relations(visitations);

		if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_ALL) > 0) {
			debug_output_entry_points(visitations);
		}

		// Built after the no-process sets have been expanded. ok_to_process_method and
		// ok_to_expand_method_children read it, so it must be non-null before any traversal.
		no_process_vms = expand_no_process_methods(visitations);

		if (DO_READ_NO_PROCESS_METHODS_FILE) {
			read_no_process_methods_from_file(visitations);
		}

		// Public fields are tainted in every mode except the default one. Only TRACK_ANDROID_FIELDS
		// also marks all public formal parameters as always tainted.
		if ((debug_level & AsmOutput.TRACK_ANDROID_FIELDS) != 0) {
			// TRACK_ANDROID_FIELDS treats every public field and every taint-type parameter of
			// public methods as tainted for good, so data arriving from outside is assumed
			// tainted.
			taint_all_public_fields(visitations);
			taint_all_public_formal_params(visitations);
		} else if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE) != 0) {
			taint_all_public_fields(visitations);
		} else if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) != 0) {
			taint_all_public_fields(visitations);
		}

		if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_ALL) > 0) {
			debug_output_public_fields(visitations);
		}

		if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE) > 0) {
			// Fields found tainted by an earlier run are loaded first, so reads of them in this
			// run already produce taint.
			read_nonpublic_tainted_fields_file();

			if (DO_NPF) {
				NPF = new NonPublicFieldTaintPaths();
				// This reads in the previously calculated field taint paths
				NPF.read_field_taint_paths(visitations);
			}

			// This mode makes a single pass per entry point and skips the fixed-point loop below.
			ret = loop_thru_tainted_entry_points(visitations);
		} else {

			int second_while_loop_count = 0;

			// loop until no more taint gets changed
			boolean taint_for_rsrc_still_getting_changed = true;
			// Fixed-point loop. A pass returns true when a field gained taint or a summary
			// reported one, because reads of that field in methods that were already walked must
			// be visited again. The loop ends after the first pass that taints no new field.
			while (taint_for_rsrc_still_getting_changed) {

				++second_while_loop_count;

				if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_ALL) > 0
						|| (debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {

					if (second_while_loop_count == 1) {
						System.out.println("Processing all instructions.");
					} else {

						String suffix = "";
						// Picks an English ordinal suffix; for example, pass 2 prints "2nd", pass
						// 3 "3rd" and pass 4 "4th".
						switch (second_while_loop_count) {
						case 1:
							suffix = "st";
							break;
						case 2:
							suffix = "nd";
							break;
						case 3:
							suffix = "rd";
							break;
						default:
							suffix = "th";
						}

						System.out.println("Reprocessing all instructions. This will"
								+ " be the " + second_while_loop_count + suffix + " time processing everything.");
					}
				}

				if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) > 0) {
					taint_for_rsrc_still_getting_changed = loop_thru_entry_points_rsrc_taint(visitations, callStack);
					if (taint_for_rsrc_still_getting_changed) {
						// Before a repeat pass the stored call records are cleared, because in
						// this mode they decide whether a method is walked again.
						visitations.clear_vm_call_record();
					}
				} else {
					taint_for_rsrc_still_getting_changed =
							loop_thru_entry_points_android_fields(visitations, callStack);
				}
			}

			if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_ALL) > 0
					|| (debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {

				System.out.println();
				System.out.println("debug second_while_loop_count:" + second_while_loop_count);
				System.out.println("debug recursion_count:" + debug_recursion_count);
				System.out.println();
			}

			// A gold file is written only in TRACK_ANDROID_RSRC_TAINT mode with
			// TRACK_TAINT_CREATE_GOLD set, and set_gold_file must have chosen one of the two
			// accepted paths.
			if (((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) > 0) &&
					(debug_level & AsmOutput.TRACK_TAINT_CREATE_GOLD) > 0) {

				if ((debug_level & AsmOutput.QUIET) == 0) {
					srcsnk_print_stack_collection_vm(visitations, null, 0);
				}

				if (create_this_gold_file == null) {
					throw new MsgException(
							"debug_level is set to: TRACK_TAINT_CREATE_GOLD\n"
									+
									"but \"Tracks.create_this_gold_file\" is null");

				} else if (!create_this_gold_file
						.equals(JUNIT_SRC_TO_SINK_GOLD)
						&&
						!create_this_gold_file
								.equals(JUNIT_SRC_TO_SINK_DIR_GOLD)) {
					throw new MsgException(
							"Tracks.create_this_gold_file"
									+ " must be set to one of:"
									+ JUNIT_SRC_TO_SINK_GOLD
									+ " or "
									+ JUNIT_SRC_TO_SINK_DIR_GOLD);

				} else {
					callStack.create_gold_common(visitations,
							create_this_gold_file);
				}
			}
		}

		// write all the non public fields to a file
		if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE) != 0) {
			// Written after the traversal so that the next run's
			// read_nonpublic_tainted_fields_file sees the fields tainted in this run. A write
			// error is printed rather than thrown, so the result is still returned.
			try {
				write_nonpublic_tainted_fields_file();
			} catch (final MsgException mex) {
				System.out.println(mex.toString());
			}
		}

		// Printed only with TRACK_ANDROID_FIELDS and when reports are not suppressed by QUIET.
		if ((debug_level & AsmOutput.TRACK_ANDROID_FIELDS) > 0 && (debug_level & AsmOutput.QUIET) == 0) {
			debug_print_all_nonpublic_tainted_fields(visitations);
		}

		if (lazy_missing_from_visitations.size() > 0 &&
				(debug_level & AsmOutput.QUIET) == 0) {

			System.out.println("\nIncomplete Visitations");
			System.out.println("The following " + lazy_missing_from_visitations.size() +
					" calls were not found in Visitations");

			for (String str : lazy_missing_from_visitations) {
				System.out.println("  " + str);
			}

			System.out.println();
		}

		// The writers are nulled after closing so that a later run on the same instance opens
		// fresh files.
		if (EXPANSION_COUNTS_WRITER != null) {
			try {
				EXPANSION_COUNTS_WRITER.close();
				EXPANSION_COUNTS_WRITER = null;
			} catch (IOException io_exception) {
				System.out.println("Error closing file:"
						+ EXPANSION_COUNTS_FILE + '\n'
						+ io_exception.getMessage());
			}
		}

		if (METHOD_TIMINGS_writer != null) {
			METHOD_TIMINGS_writer.close();
			METHOD_TIMINGS_writer = null;
		}

		return ret;

	}

	private boolean loop_thru_entry_points_rsrc_taint(
			final Visitations visitations,
			final CallStack callStack)
			throws MsgException {

		boolean ret = false;

		// all visited entries for just this loop
		final Hashtable<VM, Integer> visited = new Hashtable<VM, Integer>();

		// Each entry point string has the form "class.method (desc)". The first '.' ends the
		// class, " (" ends the method name, and the descriptor keeps its '('. For example,
		// "a/B.run (I)V" gives class "a/B", method "run" and descriptor "(I)V". Entries that do
		// not parse, whose class is missing or whose package is excluded are skipped, and only the
		// first two cases are reported.
		int cnt_entry_points = 0;
		final HashSet<String> dbg_entries_not_in_classnodes = new HashSet<String>();
		final HashSet<String> dbg_entries_bad_syntax = new HashSet<String>();

		for (int entry_index = 0; entry_index < entry_points.size(); entry_index++) {
			final String entry_point = entry_points.elementAt(entry_index);
			int separator = entry_point.indexOf(".");

			if (separator == -1) {
				dbg_entries_bad_syntax.add(entry_point);
				continue;
			}

			final String class_name = entry_point.substring(0, separator);
			final VerifierClassNode classnode = visitations.getMyClassNode(class_name);

			if (classnode == null) {
				dbg_entries_not_in_classnodes.add(entry_point);
				continue;
			}

			if (!do_this_pkg(classnode)) {
				continue;
			}

			int args = entry_point.indexOf(" (");
			if (args == -1) {
				dbg_entries_bad_syntax.add(entry_point);
				continue;
			}
			String method_name = entry_point.substring(separator + 1, args);
			String description = entry_point.substring(args + 1);

			final VM vm = visitations.get_VisitedMethod(classnode, method_name, description);

			if (vm != null) {
				// The entry method's element state, its returns_taint flag and, unless its return
				// is tainted for good, its source link are reset so that taint from an earlier
				// pass or entry point does not carry over.
				vm.create_shortcut_vms_debug();

				vm.clear_method_TypeElems();

				// reset the taint calculations for entry point method
				vm.returns_taint = false;

				if (!vm.returns_taint_always) {
					vm.source_of_taint_typeElem = null;
				}

				// Bits follow declared parameter positions, one per parameter even for long and
				// double. For example, "(JLjava/lang/String;)V" sets bit 0 for J and bit 1 for
				// String, giving 0b11.
				final int taints = determine_taint_bits_of_formal_parameters(vm);

				// Creates the root call record for this entry point, which the call records of
				// methods walked beneath it are attached to.
				vm.create_vmcall(taints, true);
				++cnt_entry_points;

				// Now go and process each entry point
				callStack.new_callstack();

				// The parent stack holds the common_parent_vm of each call being expanded and
				// starts empty for each entry point.
				final Stack<VM> parent_stack = new Stack<VM>();
				if (recursive_traversal(visitations, visited,
						vm, callStack, parent_stack, false)) {

					ret = true;
				}

				if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {
					System.out.print((entry_index + 1) + " ");
					srcsnk_print_stack_collection_vm(visitations,
							entry_point, entry_index);
				}
			}
		}

		if (dbg_entries_bad_syntax.size() > 0) {
			System.out.println("\nBad syntax for entry points:");

			for (final String entry : dbg_entries_bad_syntax) {
				System.out.println("  " + entry);
			}
		}

		if (dbg_entries_not_in_classnodes.size() > 0) {
			System.out.println("\nEntry points missing from Visitations:");

			for (final String entry : dbg_entries_not_in_classnodes) {
				System.out.println("  " + entry);
			}
		}

		// Throws only when no entry point produced a VM, after the bad ones have been listed.
		if (cnt_entry_points == 0) {
			throw new MsgException("\nNo entry point found.\n" +
					"Must call Tracks.set_entry_points()"
					+ " and send a list of entry point methods.");
		}

		return ret;
	}

	/**
	 * Traverses every entry point method of every class.
	 */
	private boolean loop_thru_entry_points_android_fields(
			final Visitations visitations,
			final CallStack callStack)
			throws MsgException {

		int cnt_entry_points = 0;
		boolean ret = false;
		// One visited table for the whole pass. A method already walked with a superset of the
		// same tainted-parameter bits, starting from any entry point, is not walked again during
		// this pass.
		final Hashtable<VM, Integer> visited = new Hashtable<VM, Integer>();

		for (final VerifierClassNode class_node : visitations.getMyClassNodes()) {

			// Without TRACK_ANDROID_RSRC_TAINT every public method of every class node is an entry
			// point, and do_this_pkg is not applied here.
			for (final VM vm : visitations.get_VMs_of_classnode(class_node)) {

				// In this mode, without TRACK_ANDROID_RSRC_TAINT, every public method of every
				// class is an entry point.
				if (is_entry_point(class_node, vm.get_methodnode())) {
					vm.create_shortcut_vms_debug();

					++cnt_entry_points;

					// Now go and process each entry point
					callStack.new_callstack();

					final Stack<VM> parent_stack = new Stack<VM>();
					if (recursive_traversal(visitations, visited,
							vm, callStack, parent_stack, false)) {

						ret = true;
					}
				}
			}
		}

		if (cnt_entry_points == 0) {
			throw new MsgException("No entry point found.\nMust call Tracks.set_entry_points()"
					+ " and send a list of entry point methods.");
		}

		return ret;
	}

	/**
	 * Checks the class part before the first '.' against the ClassSummaries class sets. Such entry
	 * points are skipped because their effect comes from a summary rather than from their
	 * bytecode.
	 */
	private boolean method_is_in_summary(final String method_key) {
		final String str = method_key.substring(0, method_key.indexOf("."));
		return ClassSummaries.OTHER_SUMMARY_CLASSES.contains(str)
				|| ClassSummaries.COLLECTION_SUMMARY_CLASSES
						.contains(str)
				|| ClassSummaries.MAP_SUMMARY_CLASSES.contains(str);
	}

	/**
	 * Traverses every entry point with all of its formal parameters tainted
	 * and prints the source to sink traces found for each entry point.
	 *
	 * @throws MsgException
	 */
	private boolean loop_thru_tainted_entry_points(
			final Visitations visitations) throws MsgException {

		// Each entry point is walked with all of its taint-type parameters tainted, using a fresh
		// call stack and visited table, and its traces are printed at once and then discarded.
		// Returns true if any walk tainted a non-public field.
		int cnt_entry_points = 0;
		boolean tainted_non_public_fields = false;

		final Vector<String> missing_write_taint_entry_points_from_java = new Vector<String>();

		for (int entry_index = 0; entry_index < entry_points.size(); entry_index++) {

			final String entry_point = entry_points.elementAt(entry_index);
			if (entry_point != null) {

				// Here the whole entry string is looked up in one call, in the "class.method desc"
				// form used elsewhere.
				final VM public_tainted_method = visitations.get_VisitedMethod(entry_point);

				if (public_tainted_method == null) {
					missing_write_taint_entry_points_from_java.add(entry_point);
				} else if (!method_is_in_summary(entry_point)
						&& ok_to_process_method(public_tainted_method)
						&& ok_to_process_class(public_tainted_method.get_classnode().name)) {

					public_tainted_method.create_shortcut_vms_debug();

					public_tainted_method.clear_method_TypeElems();

					// reset the taint calculations for entry point method
					public_tainted_method.returns_taint = false;

					if (!public_tainted_method.returns_taint_always) {
						public_tainted_method.source_of_taint_typeElem = null;
					}

					++cnt_entry_points;

					// Taints the entry method's own parameter locals with resource index 0 before
					// the walk, so every value derived from them carries taint.
					taint_formal_params_of_method(public_tainted_method);

					final int taints = determine_taint_bits_of_formal_parameters(public_tainted_method);

					public_tainted_method.create_vmcall(taints, true);

					// Per-entry stack and table: methods walked for one entry point are walked
					// again for the next.
					final CallStack callStack = new CallStack();

					final Hashtable<VM, Integer> method_param_list_table =
							new Hashtable<VM, Integer>();

					callStack.new_callstack();

					final Stack<VM> parent_stack = new Stack<VM>();
					if (recursive_traversal(visitations,
							method_param_list_table,
							public_tainted_method,
							callStack,
							parent_stack,
							false)) {

						tainted_non_public_fields = true;
					}

					System.out.print((entry_index + 1) + " ");
					srcsnk_print_stack_collection_vm(visitations, entry_point, entry_index);

					// the traces are kept per entry point
					srctosnk_paths = new Vector<SrcToSnk>();
				}
			}
		}

		// Printed after all entry points, so the shortcut records from every walk appear together.
		visitations.print_shortcuts();

		if (NPF != null) {
			NPF.write_field_taint_paths(visitations, entry_points);
		}

		// The error is thrown only after shortcuts and NPF paths have been written, so partial
		// output survives.
		if (cnt_entry_points == 0) {
			throw new MsgException("No entry point found.\n" +
					"Must call Tracks.set_entry_points() and" +
					" send a list of entry point methods.");
		}

		if (missing_write_taint_entry_points_from_java.size() > 0) {
			System.out.println("\nThe following entry points were not in Visitations");
			for (final String entry : missing_write_taint_entry_points_from_java) {
				System.out.println("  " + entry);
			}
		}

		return tainted_non_public_fields;
	}

	private void identify_classes_missing_from_class_relations(
			final Visitations visitations)
			throws MsgException {

		// Only reports application classes that ParentTree does not know; those classes take no
		// part in child or parent lookups during expansion.
		final HashSet<String> missing_fromparents = new HashSet<String>();

		for (final VerifierClassNode class_node : visitations.getMyClassNodes()) {
			if (ParentTree.findClassName(class_node.name) == null) {
				missing_fromparents.add(class_node.name);
			}
		}

		if (missing_fromparents.size() > 0) {
			System.out.println("\nThe following application classes were not in the class_relations file.");
			for (final String entry : missing_fromparents) {
				System.out.println("  " + entry);
			}

			System.out.println("To fix:");
			System.out.println("  Add directory containing application class files to verifier_class.app.");
			System.out.println("  Then run buildscript.py to update the class_relations file.\n");
		}
	}

	/**
	 * Finds the VM's of every method in NO_PROCESS_METHODS_OR_CHILDREN and of
	 * the same method in all children of its class.
	 *
	 * @param visitations
	 *            Our visitations.
	 */
	public HashSet<VM> expand_no_process_methods(final Visitations visitations) {
		// Each entry has the form "class.method desc". Its class is expanded through ParentTree,
		// and the same method name and descriptor is looked up in every class find_all_children
		// returns. Entries whose class is missing from ParentTree contribute nothing, and only
		// methods found in Visitations are added.
		final HashSet<VM> return_set = new HashSet<VM>();

		for (final String full_method_name : NO_PROCESS_METHODS_OR_CHILDREN) {

			final int end_of_classname = full_method_name.indexOf(".");
			final String classname = full_method_name.substring(0, end_of_classname);

			// The descriptor starts after " (" and keeps the '('; a descriptor that ends in '*' is
			// passed to get_VisitedMethod unchanged.
			final int args = full_method_name.indexOf(" (");

			final TreeNode parent = ParentTree.findClassName(classname);
			if (parent != null) {
				final HashSet<TreeNode> all_children = new HashSet<TreeNode>();
				ParentTree.find_all_children_of_treenode(all_children, parent);

				final String method_name =
						full_method_name.substring(end_of_classname + 1, args);

				final String description = full_method_name.substring(args + 1);

				for (TreeNode node : all_children) {
					final VM vm = visitations.get_VisitedMethod(node.get_className(),
							method_name, description);
					if (vm != null) {
						return_set.add(vm);
					}
				}
			}
		}

		return return_set;
	}

	/**
	 * Marks the public fields of all classes as tainted.
	 */
	private boolean taint_all_public_fields(final Visitations visitations) {

		boolean new_fields = false;
		// Covers every class node, whether or not do_this_pkg would include its package.
		for (final VerifierClassNode class_node : visitations.getMyClassNodes()) {
			add_all_public_fields(class_node);
		}

		return new_fields;
	}

	/**
	 * Reads the previously written non-public tainted fields.
	 *
	 * @throws MsgException
	 */
	private void read_nonpublic_tainted_fields_file() throws MsgException {

		// One "class.field" key per line. A missing file is not an error. Keys already in the
		// table keep their entry; new ones get no descriptor, resource index 0 and no source, so
		// traces through them stop at the field.
		BufferedReader br = null;

		try {
			final File prev_taints_file =
					new File(PRIVATE_TAINTED_FIELDS_FILE_NAME);

			if (prev_taints_file.exists()) {

				final FileReader fr = new FileReader(prev_taints_file);
				br = new BufferedReader(fr);

				String line = null;
				while ((line = br.readLine()) != null) {

					if (!tainted_fields.containsKey(line)) {
						tainted_fields.put(line, new TaintedField(false, null, 0, null, null));
					}
				}
			}
		} catch (final IOException io_exception) {

			throw new MsgException("Error reading file:"
					+ PRIVATE_TAINTED_FIELDS_FILE_NAME + '\n' + io_exception.toString());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Writes all non-public tainted fields to PRIVATE_TAINTED_FIELDS_FILE_NAME.
	 */
	public void write_nonpublic_tainted_fields_file()
			throws MsgException {

		final File new_taints_file =
				new File(PRIVATE_TAINTED_FIELDS_FILE_NAME);

		PrintWriter out = null;

		// Overwrites the file with every non-public key. Hashtable key order is unspecified, so
		// the line order can change from run to run.
		try {
			final FileWriter fw = new FileWriter(new_taints_file);
			final BufferedWriter bw = new BufferedWriter(fw);
			out = new PrintWriter(bw);

			String field;
			for (final Enumeration e = tainted_fields.keys(); e.hasMoreElements();) {
				field = (String) e.nextElement();

				if (!tainted_fields.get(field).is_public) {
					out.println(field);
				}
			}

		} catch (final IOException io_exception) {

			throw new MsgException("Error writing file:"
					+ PRIVATE_TAINTED_FIELDS_FILE_NAME + '\n' + io_exception.toString());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Marks the taint type formal parameters of every public, non-native,
	 * non-abstract method as always tainted.
	 */
	private void taint_all_public_formal_params(final Visitations visitations) {
		// Interfaces, excluded packages, native and abstract methods are skipped, as are methods
		// whose first instruction is unreachable, because their locals cannot be tainted.
		for (VerifierClassNode class_node : visitations.getMyClassNodes()) {
			if ((class_node.access & Opcodes.ACC_INTERFACE) > 0) {
				continue;
			}

			if (do_this_pkg(class_node)) {

				for (VM vm : visitations.get_VMs_of_classnode(class_node)) {
					MethodNode mnode = vm.get_methodnode();
					if ((mnode.access & Opcodes.ACC_PUBLIC) > 0) {
						if ((mnode.access & Opcodes.ACC_NATIVE) > 0) {
							continue;
						}

						if ((mnode.access & Opcodes.ACC_ABSTRACT) > 0) {
							continue;
						}

						// The first instruction's locals hold the receiver and the parameters on
						// entry, so tainting them taints every use of the parameters that derives
						// from them.
						AsmLine asmline = vm.get_asmlines().elementAt(0);

						// can't do a lot with dead code
						if (asmline == null || !asmline.reachable) {
							continue;
						}

						String descriptor = mnode.desc;
						int index = Utils.index_of_next_param(descriptor, 0);

						// Local slots, unlike parameter positions, count long and double twice.
						// For an instance method "(JLjava/lang/String;)V", this is slot 0, J fills
						// slots 1 and 2, and String is slot 3.
						int slot_index = 0;

						boolean is_static = (mnode.access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC;
						if (!is_static) {
							++slot_index; // to handle the "this" slot
						}

						while (index != -1) {

							if (Tracks.is_taint_type(descriptor, index)) {

								// isTainted_always marks the value as tainted for good, and
								// taint_all_parents spreads the mark to the elements this one was
								// merged from.
								for (TypeElem elem : asmline.getMergedLocVarElementAt(slot_index)) {
									elem.isTainted_always = true;
									elem.taint_all_parents(false, true);
								}

								// The second word of a long or double is tainted too. The extra ++
								// here and the one below step slot_index past both words.
								char ch = descriptor.charAt(index);
								if (ch == 'D' || ch == 'J') {
									++slot_index;
									for (TypeElem elem : asmline.getMergedLocVarElementAt(slot_index)) {
										elem.isTainted_always = true;
										elem.taint_all_parents(false, true);
									}
								}
							}

							++slot_index;

							index = Utils.index_of_next_param(descriptor, index);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a bit set of which formal parameters of the method are of a
	 * taint type
	 */
	private int determine_taint_bits_of_formal_parameters(
			final VM public_tainted_method) {

		final String descriptor = public_tainted_method.get_formal_params();

		int tainted_param_list_bits_set_to_1 = 0;

		int param = 0;
		int index = Utils.index_of_next_param(descriptor, 0);

		while (index != -1) {
			// Bit n marks declared parameter n as a taint type, not necessarily tainted.
			// Parameters beyond the 32nd are ignored because an int holds only 32 bits.
			if (Tracks.is_taint_type(descriptor, index) && param <= 31) {
				tainted_param_list_bits_set_to_1 |= 1 << param;
			}

			++param;

			index = Utils.index_of_next_param(descriptor, index);
		}

		return tainted_param_list_bits_set_to_1;
	}

	/**
	 * Taints the taint type formal parameters of the method.
	 *
	 * @param public_tainted_method
	 *            The method whose formal parameters are to be tainted
	 */
	private void taint_formal_params_of_method(final VM public_tainted_method) {
		MethodNode mnode = public_tainted_method.get_methodnode();
		if ((mnode.access & Opcodes.ACC_NATIVE) > 0 ||
				(mnode.access & Opcodes.ACC_ABSTRACT) > 0) {
			return;
		}

		// the first line has all the locals and params of the method
		AsmLine asmline = public_tainted_method.get_asmlines().elementAt(0);

		// can't do a lot with dead code
		if (asmline == null || !asmline.reachable) {
			return;
		}

		// Same slot walk as taint_all_public_formal_params, but it sets isTainted rather than
		// isTainted_always and gives each element resource index 0 with no source link.
		final String descriptor = mnode.desc;

		int slot_index = 0;

		boolean is_static = (mnode.access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC;
		if (!is_static) {
			++slot_index; // to handle the "this" slot
		}

		int index = Utils.index_of_next_param(descriptor, 0);
		while (index != -1) {

			if (Tracks.is_taint_type(descriptor, index)) {

				for (TypeElem elem : asmline.getMergedLocVarElementAt(slot_index)) {
					elem.isTainted = true;
					taint_all_parents_resource_tracking(elem, null, 0,
							null, null, null, null, true, false);
				}

				char ch = descriptor.charAt(index);
				if (ch == 'D' || ch == 'J') {
					++slot_index;
					for (TypeElem elem : asmline.getMergedLocVarElementAt(slot_index)) {
						elem.isTainted = true;
						taint_all_parents_resource_tracking(elem, null, 0,
								null, null, null, null, true, false);
					}
				}
			}

			++slot_index;

			index = Utils.index_of_next_param(descriptor, index);
		}
	}

	private boolean search_for_calls_to_android_resource_methods(
			final Visitations visitations) throws MsgException {

		boolean ret = false;

		for (final VerifierClassNode class_node : visitations.getMyClassNodes()) {

			for (final VM vm : visitations.get_VMs_of_classnode(class_node)) {
				final Vector<AsmLine> asmlines = vm.get_asmlines();
				for (final AsmLine asmline : asmlines) {

					// Only reachable INVOKEVIRTUAL/INVOKESTATIC calls to a listed source whose
					// return type is a primitive or String qualify. Returns true if any result
					// element was tainted.
					if (asmline.reachable
							&& (asmline.getOpcode() == Opcodes.INVOKEVIRTUAL
									|| asmline.getOpcode() == Opcodes.INVOKESTATIC)
							&&
							ANDROID_RESOURCE.contains(asmline.getClassName() + '.'
									+ asmline.getMethodName())
							&& is_android_source_taint_type(asmline.getDescriptor())) {

						final int resource_index = ANDROID_RESOURCE.indexOf(asmline.getClassName()
								+ '.' + asmline.getMethodName());

						// The call's result is read from the stack of the following instruction,
						// one word or two.
						AsmLine succ_line = asmline.get_next_asmline(asmlines);

						// a long or double result takes two stack elements
						int offset;
						if (asmline.getDescriptor().endsWith(")J")
								|| asmline.getDescriptor().endsWith(")D")) {
							offset = 2;
						} else {
							offset = 1;
						}

						// Source results are tainted with isTainted_always only (taint_field
						// false), as process_android_resource_taint also does.
						for (int i = 0; i < offset; ++i) {
							TypeElem node = succ_line.getMergedStackElemAt(i);

							if (node != null) {
								ret = true;

								taint_all_parents_resource_tracking(node,
										null,
										resource_index,
										asmline,
										null,
										null,
										null,
										false, true);
							}
						}
					}
				}
			}
		}

		return ret;
	}

	static boolean possibly_taint_multiple_fields_2(
			final Visitations visitations,
			final String fieldname,
			final TypeElem source_of_taint_typeElem,
			final int resource_index,
			final CallStack callStack,
			final AsmLine who_tainted_this_field) {

		boolean ret = false;

		// find_all_fields expands the name to every related class that defines the field, so a
		// store through one class taints each definition.
		for (String field_taint_name : visitations.find_all_fields(fieldname)) {

			// Returns true only when a key is new. That result marks the pass as needing
			// reprocessing, since earlier reads of the field were walked as untainted.
			if (!tainted_fields.containsKey(field_taint_name)) {

				ret = true;

				if (NPF != null) {
					final Vector<AsmLine> taint_trace = form_taint_trace(who_tainted_this_field, source_of_taint_typeElem);
					NPF.possibly_add(visitations, field_taint_name,
							taint_trace,
							callStack.current_stack_vms);
				}

				// who_tainted_this_field must not be null: its descriptor becomes the field's
				// recorded descriptor.
				tainted_fields.put(field_taint_name,
						new TaintedField(false,
								who_tainted_this_field.getDescriptor(),
								resource_index,
								who_tainted_this_field,
								source_of_taint_typeElem));

			} else {
				final TaintedField tf = tainted_fields.get(field_taint_name);

				// An index of -1 means the stored value carries no known source, so the field
				// keeps its earlier index.
				if (resource_index != -1) {
					tf.resource_index = resource_index;
				}

				// The latest store replaces the recorded store instruction and source element, so
				// traces through the field show the most recent tainting write.
				tf.who_tainted_this_field = who_tainted_this_field;
				tf.source_of_taint_typeElem = source_of_taint_typeElem;

				if (NPF != null) {
					final Vector<AsmLine> taint_trace = form_taint_trace(who_tainted_this_field, source_of_taint_typeElem);
					NPF.possibly_add(visitations, field_taint_name,
							taint_trace,
							callStack.current_stack_vms);
				}

			}
		}

		return ret;
	}

	/**
	 * @return true if a field that was not tainted before got tainted
	 */
	static boolean possibly_taint_multiple_fields(
			final Visitations visitations,
			final String fieldname,
			final TypeElem tainted_element,
			final int resource_index,
			final CallStack callStack,
			final AsmLine who_tainted_this_field) {

		// Same as possibly_taint_multiple_fields_2, except that for a field that was already
		// tainted NPF is updated only if it does not hold the field yet.
		boolean ret = false;

		for (String field_taint_name : visitations.find_all_fields(fieldname)) {

			if (!tainted_fields.containsKey(field_taint_name)) {

				if (NPF != null) {
					final Vector<AsmLine> taint_trace = form_taint_trace(who_tainted_this_field, tainted_element);
					NPF.possibly_add(visitations, field_taint_name,
							taint_trace,
							callStack.current_stack_vms);
				}

				ret = true;

				tainted_fields.put(field_taint_name,
						new TaintedField(false,
								who_tainted_this_field.getDescriptor(),
								resource_index,
								who_tainted_this_field,
								tainted_element));

			} else {

				final TaintedField tf = tainted_fields.get(field_taint_name);

				if (resource_index != -1) {
					tf.resource_index = resource_index;
				}

				tf.who_tainted_this_field = who_tainted_this_field;

				tf.source_of_taint_typeElem = tainted_element;

				if (NPF != null && !NPF.NPF_contains_field(field_taint_name)) {
					Vector<AsmLine> taint_trace = form_taint_trace(who_tainted_this_field, tainted_element);
					NPF.possibly_add(visitations, field_taint_name,
							taint_trace,
							callStack.current_stack_vms);
				}
			}
		}

		return ret;
	}

	/**
	 * Taints the field set by the PUTFIELD/PUTSTATIC if the stored value is
	 * tainted.
	 */
	private boolean putfield_possibly_taint_field(
			final Visitations visitations,
			final CallStack callStack,
			final AsmLine asmline) {

		boolean tainted_non_public_fields = false;

		// Only the value on top of the stack is checked; the object reference below it for
		// PUTFIELD plays no part. For a long or double this is one word of the value.
		final TypeElem set_this_field = asmline.getTaintedMergedStackElemAt(0);
		if (set_this_field != null) {

			// For PUTFIELD/PUTSTATIC getClassName() returns the "class.field" name used as the
			// tainted_fields key.
			tainted_non_public_fields = possibly_taint_multiple_fields_2(
					visitations,
					asmline.getClassName(),
					set_this_field,
					set_this_field.resource_index,
					callStack,
					asmline);
		}

		return tainted_non_public_fields;
	}

	private void debug_check_parenting(final Visitations visitations) throws MsgException {
		for (VerifierClassNode classnode : visitations.getMyClassNodes()) {
			for (VM vm : visitations.get_VMs_of_classnode(classnode)) {
				vm.debug_check_parenting();
			}
		}
	}

	private void clear_all_TypeElem_taints(final Visitations visitations) throws MsgException {
		for (VerifierClassNode classnode : visitations.getMyClassNodes()) {
			for (VM vm : visitations.get_VMs_of_classnode(classnode)) {
				vm.clear_method_TypeElems();
			}
		}
	}

	private boolean methods_are_same(final VerifierClassNode class_node, final MethodNode methodnode,
			final String original_descriptor, final String method_call,
			final String new_descriptor) {

		// method_call is a "class.method" name from full_methodname. It is split at the last '.',
		// and the result is true only when the running method's class, name and descriptor all
		// match.
		final int index_of_lastdot = method_call.lastIndexOf('.');

		final String parent_classname = method_call.substring(0, index_of_lastdot);

		return (original_descriptor.equals(new_descriptor) &&
				class_node.name.equals(parent_classname) &&
				methodnode.name.equals(method_call.substring(index_of_lastdot + 1)));
	}

	private boolean ok_to_process_class(final String class_name) {

		// A class is rejected either by exact name in NO_PROCESS_CLASSES or by a package prefix in
		// NO_PROCESS_PACKAGES.
		boolean ret = !NO_PROCESS_CLASSES.contains(class_name);

		// check to make sure package is not part of the "no process" set of
		// packages
		if (ret) {
			final Iterator<String> iter = NO_PROCESS_PACKAGES.iterator();

			while (ret && iter.hasNext()) {
				final String no_process_class = iter.next();
				if (class_name.startsWith(no_process_class)) {
					ret = false;
				}
			}
		}

		return ret;
	}

	private boolean ok_to_process_method(final VM vm) {
		return !no_process_vms.contains(vm);
	}

	private boolean ok_to_expand_class(final String class_name) {
		return !NO_EXPAND_CLASSES.contains(class_name);
	}

	/**
	 * Child expansion is refused for methods in no_process_vms and for method names in
	 * NO_EXPAND_METHODS.
	 */
	private boolean ok_to_expand_method_children(final VM vm) {

		boolean ret;

		if (no_process_vms.contains(vm)) {
			ret = false;
		} else {
			ret = !NO_EXPAND_METHODS.contains(vm.full_methodname());
		}

		return ret;
	}

	private boolean classname_is_in_android_source(final String classname) {

		boolean ret = false;

		for (String resource : ANDROID_RESOURCE) {
			// Each source entry is "class.method", so everything before the last '.' is its class.
			// An entry without a '.' would make substring throw.
			if (classname.equals(resource.substring(0, resource.lastIndexOf(".")))) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Fills limited_expansion_class from LIMITED_EXPANSION_CLASSES.
	 */
	private void fill_limited_expansion_class(final Visitations visitations) {

		// Each entry has three whitespace-separated tokens. The method is looked up on the child
		// class and stored under the child's "class.method desc" key; for example, the first entry
		// is stored as "java/io/FileOutputStream.<init> (Ljava/lang/String;)V". The table stays
		// null when no child method is found, so the fill is tried again on each later lookup.
		for (final String full_method_name : LIMITED_EXPANSION_CLASSES) {

			final StringTokenizer st = new StringTokenizer(full_method_name);
			final String method_call = st.nextToken();

			final String descriptor = st.nextToken();
			final String child_class = st.nextToken();

			final int index = method_call.lastIndexOf('.');
			final String method_name = method_call.substring(index + 1);
			final VM vm = visitations.get_VisitedMethod(child_class, method_name, descriptor);

			if (vm != null) {
				final String child_classnode_method_name = child_class + '.' + method_name + ' ' + descriptor;

				if (limited_expansion_class == null) {
					limited_expansion_class = new Hashtable<String, VM>();
				}

				limited_expansion_class.put(child_classnode_method_name, vm);
			}
		}
	}

	private Vector<VM> get_limited_expansion_of_class(final Visitations visitations,
			final String class_name,
			final String method_name,
			final String desc) {

		if (limited_expansion_class == null) {
			fill_limited_expansion_class(visitations);
		}

		final Vector<VM> limited_expansions;

		if (limited_expansion_class == null) {
			limited_expansions = null;
		} else {
			// The key is built from the receiver type, so it matches only when the receiver is the
			// listed child class.
			final String full_method_name = class_name + '.' + method_name + ' ' + desc;

			final VM limited_expansion = limited_expansion_class.get(full_method_name);

			if (limited_expansion == null) {
				limited_expansions = null;
			} else {
				// Returns a one-element vector holding the configured child method, or null when
				// there is none.
				limited_expansions = new Vector<VM>();
				limited_expansions.add(limited_expansion);
			}
		}

		return limited_expansions;
	}

	/**
	 * For a method that is returning an iterator, return the class of the
	 * object it returns from its first ARETURN.
	 */
	private String get_returned_iterator_class(final VM vm_running_iterator) {
		String iterator_class = null;

		final Vector<AsmLine> asmlines = vm_running_iterator.get_asmlines();

		AsmLine return_asmline = null;

		int idx = 0;
		// Takes the first ARETURN in instruction order, reachable or not, and returns the type on
		// its stack top if that is an object reference; otherwise it returns null.
		while (return_asmline == null && idx < asmlines.size()) {
			final AsmLine asmline = asmlines.elementAt(idx);
			if (asmline.getOpcode() == Opcodes.ARETURN) {

				return_asmline = asmline;
			}

			++idx;
		}

		if (return_asmline != null) {
			final TypeElem tos = return_asmline.getMergedStackElemAt(0);

			if (tos != null && tos.getType() == PopClass.OBJ_REF) {
				iterator_class = tos.getObjType();
			}

		}

		return iterator_class;
	}

	/**
	 * Sets the object type of the top of stack of the asmline following the
	 * passed in asmline.
	 */
	private void alter_type_of_tos_next_asmline(final VM vm_expansion, final AsmLine asmline, final String real_class_object_type) {

		// The call's result is the top of stack of the following instruction. Its type is
		// overwritten with the concrete class and flagged, so a later call on that value, such as
		// next(), resolves on the concrete class in lazy_repoint_asmline_call.
		final AsmLine next_line = asmline.get_next_asmline(vm_expansion.get_asmlines());

		if (next_line != null) {

			final TypeElem tos = next_line.getMergedStackElemAt(0);

			if (tos != null && tos.getType() == PopClass.OBJ_REF) {
				tos.setObjType(real_class_object_type);

				tos.altered_objType_for_expansion = true;
			}
		}
	}

	/**
	 * Expands a call to iterator() or descendingIterator() and sets the type
	 * of the returned iterator.
	 */
	private VM do_iterator(final Visitations visitations,
			final Vector<VM> expansions,
			final Vector<VM> common_parents,
			final VM this_vm,
			final AsmLine asmline_call,
			final VM vm_running_iterator,
			final TypeElem ti) {

		VM iterator_vm = null;

		// Collection summary classes are left to ClassSummaries and get no iterator retyping.
		if (!ClassSummaries.COLLECTION_SUMMARY_CLASSES.contains(ti.getObjType())) {

			if (vm_running_iterator == null) {

				// With no method found on the receiver, the method is searched for in the
				// receiver's parents, and the returned iterator class is taken from what was
				// found.
				final TreeNode child_treenode = ParentTree.findClassName(ti.getObjType());
				if (child_treenode != null) {
					final VM expansion = visitations.get_VisitedMethod_parent_recurse(
							child_treenode.get_parents(),
							asmline_call.getMethodName(),
							asmline_call.getDescriptor());

					if (expansion != null) {
						expansions.add(expansion);
						common_parents.add(expansion);

						alter_type_of_tos_next_asmline(this_vm, asmline_call,
								get_returned_iterator_class(expansion));
					}
				}
			} else {

				alter_type_of_tos_next_asmline(this_vm, asmline_call,
						get_returned_iterator_class(vm_running_iterator));

				expansions.add(vm_running_iterator);
				common_parents.add(vm_running_iterator);
			}
		}

		return iterator_vm;
	}

	/**
	 * Determines the methods a call may expand to and stores them in
	 * asmline_call.vm_expansions.
	 *
	 * @return the summary bits of the call
	 */
	private int lazy_repoint_asmline_call(
			final Visitations visitations,
			final VM this_vm,
			final Vector<AsmLine> asmlines,
			final AsmLine asmline_call,
			final CallStack callStack) throws MsgException {

		// Resolves the methods a call can reach and stores them in asmline_call.vm_expansions. It
		// returns SUMMARY_SKIP when a summary handled some receiver type, and
		// SUMMARY_TAINTED_NONPUBLIC_FIELD when a summary tainted a field. common_parents gathers
		// candidates for the one class that all targets share as an ancestor, which recursive
		// calls are checked against.
		int summary_return = 0;
		VM iterator_vm = null;

		final Vector<VM> common_parents = new Vector<VM>();

		final Vector<VM> expansions = new Vector<VM>();

		final VerifierClassNode classnode = visitations.getMyClassNode(asmline_call.getClassName());
		// Unknown owner class: the name is recorded and an empty expansion vector is stored, so
		// the call counts as resolved and iterate_thru_asmline_calls treats it as not in
		// Visitations.
		if (classnode == null) {

			lazy_missing_from_visitations.add(asmline_call.getClassName());

			asmline_call.vm_expansions = expansions;
			return summary_return;
		}

		// INVOKESPECIAL has one target, looked up on the named class or its parents. A summary is
		// consulted unless the call is a sink, because sinks must reach
		// process_android_resource_taint.
		if (asmline_call.getOpcode() == Opcodes.INVOKESPECIAL) {

			final String classname = asmline_call.getClassName();
			final VM expansion =
					visitations.get_VisitedMethod_or_parent(classname, classnode,
							asmline_call.getMethodName(), asmline_call.getDescriptor());

			if (expansion == null) {
				lazy_missing_from_visitations.add(classname + '.' + asmline_call.getMethodName()
						+ ' ' + asmline_call.getDescriptor());

				final String no_expansion_descriptor =
						classnode.name + '.' + asmline_call.getMethodName() + ' ' + asmline_call.getDescriptor();

				if (!is_dangerous_call(no_expansion_descriptor)) {
					summary_return =
							ClassSummaries.classes_summary(this,
									classnode.name,
									asmlines, asmline_call, callStack);
				}
			} else {

				expansions.add(expansion);
				common_parents.add(expansion);

				if (!is_dangerous_call(expansion.full_methodname() + ' ' + asmline_call.getDescriptor())) {
					summary_return =
							ClassSummaries.classes_summary(this,
									classnode.name,
									asmlines, asmline_call, callStack);
				}
			}
		} else if (asmline_call.getOpcode() == Opcodes.INVOKESTATIC) {

			final VM expansion =
					visitations.get_VisitedMethod_or_parent(classnode.name, classnode,
							asmline_call.getMethodName(), asmline_call.getDescriptor());

			if (expansion == null) {
				lazy_missing_from_visitations.add(asmline_call.getClassName() + '.'
						+ asmline_call.getMethodName() + ' ' + asmline_call.getDescriptor());

				final String full_methodname = classnode.name + '.' + asmline_call.getMethodName() + ' ' + asmline_call.getDescriptor();
				if (!is_dangerous_call(full_methodname)) {
					summary_return =
							ClassSummaries.classes_summary(this,
									classnode.name,
									asmlines, asmline_call, callStack);
				}

			} else {
				expansions.add(expansion);
				common_parents.add(expansion);

				final String full_methodname = expansion.full_methodname()
						+ ' ' + asmline_call.getDescriptor();
				if (!is_dangerous_call(full_methodname)) {
					summary_return =
							ClassSummaries.classes_summary(this,
									classnode.name,
									asmlines, asmline_call, callStack);
				}
			}
		} else {

			final String descriptor = asmline_call.getDescriptor();
			final String rev_desc =
					AsmLine.reverseDescriptor(descriptor);

			// number of stack elements taken by the parameters; the receiver
			// is below them
			int num_args = 0;
			// Counts stack words taken by the arguments, with long and double counting two, so the
			// receiver lies at stack index num_args. For example, "(JLjava/lang/String;)V" gives
			// 3.
			int slot_index = Utils.index_of_next_param(rev_desc, 0);
			while (slot_index != -1) {

				++num_args;
				char ch = rev_desc.charAt(slot_index);
				if (ch == 'D' || ch == 'J') {
					++num_args;
				}

				slot_index = Utils.index_of_next_param(rev_desc, slot_index);
			}

			// Each possible runtime type of the receiver in the merged stack set is resolved
			// separately, and its targets are added to one expansion list.
			for (TypeElem ti : asmline_call.getMergedStackSetAt(num_args)) {

				int child_summary_return = 0;

				// NULL is skipped
				if (ti.getType() != PopClass.NULL) {

					// AsyncTask.execute is bound to the receiver's doInBackground method. Its
					// descriptor is "([L<type>;)*", where <type> is the type of the top stack
					// argument.
					if (asmline_call.getMethodName().equals("execute")
							&& ParentTree.B_extends_A("android/os/AsyncTask", ti.getObjType())) {

						// AsyncTask.execute runs doInBackground
						final String arg_type =
								asmline_call.getMergedStackElemAt(0).getObjType();
						final String last_desc_param = "([L" + arg_type + ";)*";

						final VM expansion =
								visitations.get_VisitedMethod(ti.getObjType(),
										"doInBackground", last_desc_param);

						if (expansion != null && !expansions.contains(expansion)) {
							expansions.add(expansion);
							common_parents.add(expansion);
						}
						continue;
					}

					VM expansion =
							visitations.get_VisitedMethod(ti.getObjType(),
									asmline_call.getMethodName(),
									descriptor);

					// The receiver's type was set by alter_type_of_tos_next_asmline. If that class
					// lacks the method, a VM with no instructions is created for it and registered
					// with Visitations at the end.
					if (ti.altered_objType_for_expansion) {
						if (expansion == null) {

							final MethodNode mnode = new MethodNode(0,
									asmline_call.getMethodName(),
									descriptor,
									null, null);

							final VerifierClassNode classNode =
									visitations.getMyClassNode(ti.getObjType());
							if (classNode == null) {
								lazy_missing_from_visitations.add(ti.getObjType());
							} else {
								expansion = visitations.create_vm(classNode, mnode,
										new Vector<>());

								iterator_vm = expansion;
							}
						}
						if (expansion != null) {
							expansions.add(expansion);
							common_parents.add(expansion);
						}
					} else if (!("iterator".equals(asmline_call.getMethodName())
							|| "descendingIterator".equals(asmline_call.getMethodName()))
							|| !"()Ljava/util/Iterator;".equals(asmline_call.getDescriptor())
							|| "java/util/Iterator".equals(ti.getObjType())) {

						// Not found on the receiver's type: the first match up the parent chain is
						// used instead.
						if (expansion == null) {

							final TreeNode parent_treenode =
									ParentTree.findClassName(ti.getObjType());
							if (parent_treenode != null) {
								final VM parent_vm =
										visitations.get_VisitedMethod_parent_recurse(
												parent_treenode.get_parents(),
												asmline_call.getMethodName(), descriptor);
								if (parent_vm != null &&
										!expansions.contains(parent_vm)) {
									expansions.add(parent_vm);
									common_parents.add(parent_vm);
								}
							}
						} else if (!is_dangerous_call(expansion.full_methodname() + ' ' + asmline_call.getDescriptor())
								&& ((child_summary_return = ClassSummaries.classes_summary(this,
										ti.getObjType(),
										asmlines, asmline_call, callStack)) & SUMMARY_SKIP) != SUMMARY_SKIP
								&& ok_to_expand_class(ti.getObjType())
								&& ok_to_expand_method_children(expansion)) {

							// Expands to the children of the receiver type, so every overriding
							// method is walked, unless the call is a sink, a summary returned
							// SUMMARY_SKIP, or the class or method is excluded from expansion. The
							// classes_summary call in the condition runs only for calls that are
							// not sinks, and its result is kept in child_summary_return.
							final Vector<VM> limited_expansion_if_exist =
									get_limited_expansion_of_class(visitations,
											ti.getObjType(), asmline_call.getMethodName(), descriptor);

							final Vector<VM> new_expansion;
							if (limited_expansion_if_exist == null) {

								new_expansion =
										visitations.get_all_children(expansion, ti.getObjType(),
												asmline_call.getMethodName(), descriptor);
							} else {
								new_expansion = limited_expansion_if_exist;
							}

							// The first element of the child list is offered as a common-parent
							// candidate.
							if (!common_parents.contains(new_expansion.elementAt(0))) {
								common_parents.add(new_expansion.elementAt(0));
							}

							for (VM child_expansions : new_expansion) {
								if (!expansions.contains(child_expansions)) {
									expansions.add(child_expansions);
								}
							}
						} else {

							// When there is no child expansion and the summary did not skip, a
							// configured limited expansion still replaces the single target.
							if ((child_summary_return & SUMMARY_SKIP) == 0) {
								final Vector<VM> limited_expansion_if_exist =
										get_limited_expansion_of_class(visitations,
												ti.getObjType(), asmline_call.getMethodName(), descriptor);
								if (limited_expansion_if_exist != null) {
									expansion = limited_expansion_if_exist.firstElement();
								}
							}

							if (!expansions.contains(expansion)) {
								expansions.add(expansion);
								common_parents.add(expansion);
							}
						}
					} else {
						// iterator() or descendingIterator() returning java.util.Iterator on a
						// receiver that is not itself an Iterator is handled by do_iterator, which
						// also retypes the returned iterator.
						iterator_vm =
								do_iterator(visitations, expansions, common_parents,
										this_vm, asmline_call, expansion, ti);
					}
				}

				if ((child_summary_return & SUMMARY_SKIP) == SUMMARY_SKIP) {
					summary_return = SUMMARY_SKIP;
				}

				if ((child_summary_return & SUMMARY_TAINTED_NONPUBLIC_FIELD) > 0) {
					summary_return |= SUMMARY_TAINTED_NONPUBLIC_FIELD;
				}
			}
		}

		// find the common parent of all expansions, if there is one, and move
		// it to the front of the expansions
		VM common_parent = null;
		// A candidate qualifies when B_extends_A(candidate class, other class) holds for every
		// other candidate; the first one that qualifies wins. For example, with candidates A and B
		// where B_extends_A(A, B) holds, A is chosen and swapped to index 0 of expansions.
		if (common_parents.size() == 1) {
			common_parent = common_parents.elementAt(0);
		} else if (common_parents.size() > 1) {
			int s = 0;

			while (common_parent == null && s < common_parents.size()) {
				final VM test_parent = common_parents.elementAt(s);
				final String test_parent_classname = test_parent.get_classnode().name;

				boolean not_common = false;
				int r = 0;
				while (!not_common && r < common_parents.size()) {
					if (s != r && !ParentTree.B_extends_A(test_parent_classname,
							common_parents.elementAt(r).get_classnode().name)) {
						not_common = true;
					}

					++r;
				}

				if (!not_common) {
					common_parent = test_parent;
				}

				++s;
			}

			if (common_parent != null) {
				final int index = expansions.indexOf(common_parent);
				if (index > 0) {
					Collections.swap(expansions, 0, index);
				}
			}
		}

		// Stored on the call; iterate_thru_asmline_calls pushes it onto the parent stack, and
		// parent_stack_contains checks it to detect recursion through the same hierarchy.
		asmline_call.common_parent_vm = common_parent;

		for (VM expansion : expansions) {
			expansion.is_called = true;

			// Targets stop counting as uncalled, except when a method calls itself.
			if (this_vm != expansion && expansion.uncalled_method) {
				expansion.uncalled_method = false;
			}
		}

		// The call counts as resolved once vm_expansions is non-null, so recursive_traversal does
		// not resolve it again in later passes.
		if (asmline_call.vm_expansions == null || expansions.size() > 0) {
			asmline_call.vm_expansions = expansions;
		}

		if (iterator_vm != null) {
			visitations.add_vm(iterator_vm);
		}

		return summary_return;
	}

	/**
	 * Propagates taint through all reachable instructions of the method,
	 * recursing into called methods.
	 *
	 * @return true if a field got tainted that requires everything to be
	 *         reprocessed.
	 */
	private boolean recursive_traversal(
			final Visitations visitations,
			final Hashtable<VM, Integer> method_param_list_table,
			final VM this_vm,
			final CallStack callStack,
			final Stack<VM> parent_stack,
			boolean something_reprocessed)
			throws MsgException {

		// Visits every reachable instruction of this_vm in instruction order and propagates taint
		// according to the opcode. The method is pushed onto callStack before the loop and popped
		// after it. The result is true once a field gained taint, either here, passed in through
		// something_reprocessed, or in a callee.
		final MethodNode methodNode = this_vm.get_methodnode();

		final VerifierClassNode classnode = this_vm.get_classnode();

		final String original_descriptor = methodNode.desc;

		callStack.add_to_current_stack(this_vm, classnode.name, methodNode.name, original_descriptor);

		final Vector<AsmLine> asmlines = this_vm.get_asmlines();

		++debug_recursion_count;

		// Sink calls already recorded during this walk of the method. A fresh set per invocation
		// lets each sink instruction be recorded once per walk.
		final HashSet<AsmLine> component_sets = new HashSet<AsmLine>();

		for (final AsmLine asmline : asmlines) {

			if (!asmline.reachable) {
				continue;
			}

			switch (asmline.getOpcode()) {
			case Opcodes.IALOAD:
			case Opcodes.LALOAD:
			case Opcodes.FALOAD:
			case Opcodes.DALOAD:
			case Opcodes.AALOAD:
			case Opcodes.BALOAD:
			case Opcodes.CALOAD:
			case Opcodes.SALOAD: {
				// a tainted array taints the loaded element
				final TypeElem tainted_array = asmline.getTaintedMergedStackElemAt(1);
				if (tainted_array != null) {
					final AsmLine succ_line = asmline.get_next_asmline(asmlines);
					final int width = asmline.getOpcode() != Opcodes.DALOAD
							&& asmline.getOpcode() != Opcodes.LALOAD ? 1 : 2;
					for (int i = 0; i < width; i++) {
						final TypeElem elem = succ_line.getMergedStackElemAt(i);
						if (elem != null) {
							taint_all_parents_resource_tracking(elem, null,
									tainted_array.resource_index, asmline, tainted_array,
									null, null, tainted_array.isTainted,
									tainted_array.isTainted_always);
						}
					}
				}
				break;
			}

			case Opcodes.IASTORE:
			case Opcodes.LASTORE:
			case Opcodes.FASTORE:
			case Opcodes.DASTORE:
			case Opcodes.AASTORE:
			case Opcodes.BASTORE:
			case Opcodes.CASTORE:
			case Opcodes.SASTORE: {
				// The first instruction's locals are passed in as the roots for the array sink
				// check, which runs before any taint is copied.
				doArraySinkCheck(asmline, asmlines, asmlines.firstElement().locVarsSet, this_vm);
				// a tainted stored value taints the array
				final TypeElem taint_to_push_up = asmline.getTaintedMergedStackElemAt(0);
				if (taint_to_push_up != null) {
					// The stored value takes stack index 0, or 0 and 1 for long and double, the
					// index comes next, and the array is below them. For LASTORE the order is
					// value words 0 and 1, index 2, array 3.
					final TypeElem array_elem = asmline.getMergedStackElemAt(
							asmline.getOpcode() != Opcodes.DASTORE
									&& asmline.getOpcode() != Opcodes.LASTORE ? 2 : 3);

					taint_all_parents_resource_tracking(array_elem,
							null,
							taint_to_push_up.resource_index,
							asmline, taint_to_push_up, null, null,
							taint_to_push_up.isTainted,
							taint_to_push_up.isTainted_always);

					// array_came_from_this_field is set only by the GETFIELD handler in
					// TRACK_ANDROID_RSRC_TAINT mode. When a store taints a new field, the whole
					// pass has to be reprocessed.
					if (array_elem.array_came_from_this_field != null
							&& possibly_taint_multiple_fields_2(visitations,
									array_elem.array_came_from_this_field, taint_to_push_up,
									taint_to_push_up.resource_index, callStack, asmline)) {
						something_reprocessed = true;
					}
				}
				break;
			}

			case Opcodes.I2F:
			case Opcodes.F2I:
			case Opcodes.I2B:
			case Opcodes.I2C:
			case Opcodes.I2S:
			case Opcodes.CHECKCAST: {
				final TypeElem tainted = asmline.getTaintedMergedStackElemAt(0);
				if (tainted != null) {
					final TypeElem elem = asmline.get_next_asmline(asmlines).getMergedStackElemAt(0);
					// CHECKCAST can leave the same element on the stack; skipping that case keeps
					// an element from becoming its own taint source.
					if (elem != null && elem != tainted) {
						taint_all_parents_resource_tracking(elem, null,
								tainted.resource_index, asmline, tainted, null,
								null, tainted.isTainted,
								tainted.isTainted_always);
					}
				}
				break;
			}

			case Opcodes.L2D:
			case Opcodes.D2L: {
				final TypeElem tainted = asmline.getTaintedMergedStackElemAt(0);
				if (tainted != null) {
					final AsmLine succ_line = asmline.get_next_asmline(asmlines);
					for (int i = 0; i < 2; i++) {
						final TypeElem elem = succ_line.getMergedStackElemAt(i);
						if (elem != null) {
							taint_all_parents_resource_tracking(elem, null,
									tainted.resource_index, asmline, tainted,
									null, null, tainted.isTainted,
									tainted.isTainted_always);
						}
					}
				}
				break;
			}

			case Opcodes.IRETURN:
			case Opcodes.LRETURN:
			case Opcodes.FRETURN:
			case Opcodes.DRETURN:
			case Opcodes.ARETURN:
				process_ireturn_instruction(visitations, this_vm, asmline);
				break;

			case Opcodes.GETSTATIC:
			case Opcodes.GETFIELD: {
				String field_classname;

				// Taints the loaded value when the field has a taint type, some definition of it
				// is tainted and it is not declared in a sink class. field_classname is the key
				// that is actually tainted, which may belong to a parent class.
				if (is_field_taint_type(asmline.getDescriptor())
						&& (field_classname = getfield_return_a_tainted_field(visitations,
								asmline.getClassName())) != null
						&& !fieldname_is_in_a_sink_class(asmline.getClassName())) {

					final int resource_index = tainted_fields.get(field_classname).resource_index;

					final AsmLine succ_line = asmline.get_next_asmline(asmlines);

					final TypeElem elem = succ_line.getMergedStackElemAt(0);

					// An element that is already tainted is left alone, so its earlier source link
					// is not replaced by this read.
					if (elem != null && !elem.get_isTainted()) {
						// longs and doubles take two stack elements
						final boolean isDoubleOrLong = elem.getType() == PopClass.DOUBLE_WORD_1
								|| elem.getType() == PopClass.DOUBLE_WORD_2
								|| elem.getType() == PopClass.LONG_WORD_1
								|| elem.getType() == PopClass.LONG_WORD_2;

						// The source link names the field, so form_taint_trace continues from this
						// read to the store recorded in the field's TaintedField.
						taint_all_parents_resource_tracking(elem,
								visitations,
								resource_index,
								asmline, null, field_classname, null,
								true, true);

						final TypeElem elem2;
						// Long and double values take two stack words, and both are tainted.
						if (isDoubleOrLong && (elem2 = succ_line.getMergedStackElemAt(1)) != null) {
							taint_all_parents_resource_tracking(elem2,
									visitations,
									resource_index,
									asmline, null, field_classname, null,
									true, true);
						}
					}
				}

				// Only with TRACK_ANDROID_RSRC_TAINT: arrays and map summary values read from
				// fields remember their field, so stores into them can taint the field.
				if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) > 0 && asmline.getDescriptor().startsWith("[L")) {
					// Remembers which field an array came from, so that a later array store can
					// taint that field.
					final TypeElem array_in_field = asmline.get_next_asmline(asmlines).getMergedStackElemAt(0);
					if (array_in_field != null) {
						array_in_field.array_came_from_this_field = asmline.getClassName();
					}
				}

				if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) > 0 && asmline.getDescriptor().startsWith("L")
						&& desc_is_group_type(asmline.getDescriptor())) {
					// Marks map summary values read from fields with their field name in the same
					// way; the mark is set only here.
					final TypeElem elem = asmline.get_next_asmline(asmlines).getMergedStackElemAt(0);
					if (elem != null) {
						elem.group_came_from_this_field = asmline.getClassName();
					}
				}
				break;
			}

			case Opcodes.PUTSTATIC:
			case Opcodes.PUTFIELD:
				if (is_field_taint_type(asmline.getDescriptor())
						&& putfield_possibly_taint_field(visitations, callStack, asmline)) {

					// A newly tainted field invalidates earlier reads of it, so the pass reports
					// that everything must be reprocessed.
					something_reprocessed = true;

					if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {
						System.out.println(callStack.blanks() +
								"Must reprocess everything:"
								+ "  method " + this_vm.full_methodname()
								+ " taints field:" + asmline.getClassName());
					}
				}
				break;

			case Opcodes.INVOKEVIRTUAL:
			case Opcodes.INVOKESPECIAL:
			case Opcodes.INVOKESTATIC:
			case Opcodes.INVOKEINTERFACE: {
				if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {
					System.out.println(callStack.blanks() +
							this_vm.full_methodname()
							+ " calling " + asmline.getClassName() + '.' + asmline.getMethodName()
							+ asmline.getDescriptor());
				}

				// The call is resolved the first time it is seen. Later visits reuse vm_expansions
				// with NO_CHANGES, and iterate_thru_asmline_calls consults the summaries again for
				// each target.
				final int summary_return = (asmline.vm_expansions == null)
						? lazy_repoint_asmline_call(
								visitations,
								this_vm,
								asmlines,
								asmline,
								callStack)
						: NO_CHANGES;

				if ((summary_return & SUMMARY_TAINTED_NONPUBLIC_FIELD) > 0) {
					something_reprocessed = true;
				}

				// SUMMARY_SKIP means a summary already covered the call, so its targets are not
				// walked.
				if ((summary_return & SUMMARY_SKIP) != SUMMARY_SKIP
						&& iterate_thru_asmline_calls(visitations, method_param_list_table,
								asmlines, asmline, component_sets,
								callStack, parent_stack,
								this_vm, something_reprocessed)) {
					something_reprocessed = true;
				}
				break;
			}

			default:
				// Every other opcode goes to perform_conversion_opcode, which acts only on the
				// long/double conversion opcodes.
				perform_conversion_opcode(true, asmlines, asmline);
				break;
			}
		}

		// Pops the frame pushed on entry, so the caller's frame is back on top when control
		// returns to it.
		callStack.pop();

		return something_reprocessed;
	}

	private void
			doArraySinkCheck(final AsmLine asmline,
					final Vector<AsmLine> asmlines,
					final Hashtable<Integer, Vector<TypeElem>> root_array_elems,
					final VM this_vm) {

		final String vm_hashkey = this_vm.full_methodname();

		final String printable = (this_vm.get_methodnode().access &
				Opcodes.ACC_STATIC) > 0 ? "static " : "       ";

		// ArrayUtils.assignsToArray is expected to return a Boolean first and an Integer second.
		// Boolean.TRUE marks this method as an array sink; any other shape is reported on stderr.
		final ArrayList ret = ArrayUtils.assignsToArray(asmline,
				root_array_elems, asmlines, printable + vm_hashkey);
		if (ret.size() > 0 && ret.get(0) instanceof Boolean) {
			((Integer) ret.get(1)).intValue();

			if (ret.get(0) == Boolean.TRUE) {
				this_vm.setArraySink(true);
			}
		} else {
			System.err.println("For, " + vm_hashkey + ",asmline,"
					+ asmline + ", ArrayUtils.assignsToArray returned," + ret);
		}
	}

	/**
	 * Propagates taint through the conversion opcodes I2L, I2D, F2L, F2D (two
	 * result stack elements) and D2I, L2I, D2F, L2F (one result stack
	 * element).
	 */
	private void
			perform_conversion_opcode(final boolean isInteger,
					final Vector<AsmLine> asmlines,
					final AsmLine asmline) {
		final int opcode = asmline.getOpcode();

		// Widening conversions (I2L, I2D, F2L, F2D) turn one word into two, so both result words
		// are tainted. Narrowing ones (D2I, L2I, D2F, L2F) produce one word. Other opcodes pass
		// through untouched.
		if (opcode != Opcodes.I2D && opcode != Opcodes.I2L
				&& opcode != Opcodes.F2D && opcode != Opcodes.F2L) {
			if (opcode == Opcodes.D2I || opcode == Opcodes.L2I
					|| opcode == Opcodes.D2F || opcode == Opcodes.L2F) {
				final TypeElem tainted_to_be_switched_out = asmline.getTaintedMergedStackElemAt(0);
				if (tainted_to_be_switched_out != null) {
					final TypeElem taint_needs_to_be_switched_out =
							asmline.get_next_asmline(asmlines).getMergedStackElemAt(0);
					if (taint_needs_to_be_switched_out != null) {
						// With isInteger false only the taint-always flag would be carried over;
						// recursive_traversal passes true.
						final boolean is_tainted =
								isInteger ? tainted_to_be_switched_out.isTainted
										: false;

						taint_all_parents_resource_tracking(taint_needs_to_be_switched_out,
								null,
								tainted_to_be_switched_out.resource_index,
								asmline, tainted_to_be_switched_out, null, null,
								is_tainted,
								tainted_to_be_switched_out.isTainted_always);
					}
				}
			}
		} else {
			final TypeElem tainted_to_be_switched_out = asmline.getTaintedMergedStackElemAt(0);
			if (tainted_to_be_switched_out != null) {
				final AsmLine popped_out = asmline.get_next_asmline(asmlines);
				for (int i = 0; i < 2; i++) {
					final TypeElem taint_needs_to_be_switched_out =
							popped_out.getMergedStackElemAt(i);
					if (taint_needs_to_be_switched_out != null) {
						final boolean is_tainted =
								isInteger ? tainted_to_be_switched_out.isTainted
										: false;

						taint_all_parents_resource_tracking(taint_needs_to_be_switched_out,
								null,
								tainted_to_be_switched_out.resource_index,
								asmline, tainted_to_be_switched_out, null, null,
								is_tainted,
								tainted_to_be_switched_out.isTainted_always);
					}
				}
			}
		}
	}

	private void process_ireturn_instruction(final Visitations visitations,
			final VM this_vm,
			final AsmLine asmline) {

		// Only the top stack word of the returned value is checked, for LRETURN and DRETURN as
		// well.
		int tainted_always = 0;
		int tainted = 0;

		int resource_index = -1;
		TypeElem source = null;

		TypeElem elem = asmline.getTaintedMergedStackElemAt(0);
		if (elem != null) {
			// Both branches read the same element, so the index and source come from the returned
			// value whichever flag is set.
			if (elem.get_isTainted()) {
				tainted = 1;
				if (resource_index == -1) {
					resource_index = elem.resource_index;
					source = elem;
				}
			}

			if (elem.isTainted_always) {
				tainted_always = 1;
				if (resource_index == -1) {
					resource_index = elem.resource_index;
					source = elem;
				}
			}
		}

		// When the returned value carries no index, the method keeps the index, tainting
		// instruction and source element it had from earlier returns.
		this_vm.set_resource_tracking(resource_index == -1
				? this_vm.returns_taint_resource_index
				: resource_index,
				source == null ? this_vm.who_tainted
						: asmline,
				source == null ? this_vm.source_of_taint_typeElem : source);

		// The flags are only ever set here; callers clear returns_taint before walking the method
		// again.
		if (tainted != 0) {
			this_vm.returns_taint = true;
		}

		if (tainted_always != 0) {
			this_vm.returns_taint_always = true;
		}
	}

	/**
	 * Follows the sources of taint back from the passed in element and returns
	 * the asmlines that tainted along the way.
	 */
	static Vector<AsmLine> form_taint_trace(AsmLine orig_asmline, TypeElem orig_elem) {

		// The result starts with orig_asmline, the sink call, and then follows source links back
		// toward the source. A TypeElem link adds that element's who_tainted instruction. A VM
		// link adds the VM's who_tainted and continues from the VM's source element. A field link
		// adds the field's tainting store and stops.
		boolean going = true;
		final Vector<AsmLine> return_values = new Vector<AsmLine>();
		VM next_vm = null;
		TaintedField next_taintedfield = null;
		AsmLine who_tainted_instructions;
		TypeElem taint_this_variable = orig_elem;

		// Example: a value read by GETFIELD and passed straight to a sink gives [sink call,
		// GETFIELD, PUTFIELD that tainted the field]. srcsnk_print_stack_collection_vm therefore
		// looks at the last two elements to find a field source.
		return_values.add(orig_asmline);

		if (orig_elem.who_tainted != null) {
			return_values.add(orig_elem.who_tainted);
		}

		while (going) {
			if (taint_this_variable != null) {
				if (taint_this_variable.source_of_taint_typeElem != null) {

					taint_this_variable = taint_this_variable.source_of_taint_typeElem;
					who_tainted_instructions = taint_this_variable.who_tainted;

					next_vm = null;
					next_taintedfield = null;
				} else if (taint_this_variable.source_of_taint_vm != null) {
					next_vm = taint_this_variable.source_of_taint_vm;

					who_tainted_instructions = taint_this_variable.source_of_taint_vm.who_tainted;

					taint_this_variable = null;
					next_taintedfield = null;
				} else if (taint_this_variable.source_of_taint_field != null) {

					// The field named in source_of_taint_field is looked up in tainted_fields.
					next_taintedfield = tainted_fields.get(taint_this_variable.source_of_taint_field);

					who_tainted_instructions = next_taintedfield.who_tainted_this_field;

					taint_this_variable = null;
					next_vm = null;
				} else {
					going = false;
					who_tainted_instructions = null;
				}
			} else if (next_vm != null) {

				// Continues from the returning method's source element, into the callee whose
				// return tainted the value.
				taint_this_variable = next_vm.source_of_taint_typeElem;
				if (taint_this_variable == null) {
					going = false;
					who_tainted_instructions = null;
				} else {
					who_tainted_instructions = taint_this_variable.who_tainted;

					next_vm = null;
				}
			} else if (next_taintedfield != null) {

				who_tainted_instructions = null;

				next_taintedfield = null;

				going = false;
			} else {

				going = false;
				who_tainted_instructions = null;
			}

			// Each step adds at most one instruction; a step without a tainting instruction adds
			// nothing.
			if (who_tainted_instructions != null) {
				return_values.addElement(who_tainted_instructions);
			}
		}

		return return_values;
	}

	private boolean asmline_call_has_a_tainted_actual_param(AsmLine asmline) throws MsgException {

		boolean has_tainted_actual_param = false;

		final String descriptor = asmline.getDescriptor();

		// Stack words are counted per the descriptor, with long and double advancing two, and the
		// search stops at the first tainted word.
		int index = Utils.index_of_next_param(descriptor, 0);

		int param = 0;
		while (index != -1 && !has_tainted_actual_param) {

			if (param_is_tainted(asmline, param)) {
				has_tainted_actual_param = true;
			}
			++param;

			final char ch = descriptor.charAt(index);
			if (ch == 'D' || ch == 'J') {
				++param;
			}

			index = Utils.index_of_next_param(descriptor, index);
		}

		return has_tainted_actual_param;
	}

	/**
	 * Taints the result of a call to a taint source, or records the trace of
	 * a tainted value that reaches a taint sink.
	 *
	 * @return true if the call was a taint source or a taint sink
	 * @throws MsgException
	 */
	private boolean
			process_android_resource_taint(final int debug_level,
					final Visitations visitations,
					VM this_vm,
					final String classname_methodname,
					final AsmLine asmline,
					final Vector<AsmLine> asmlines,
					final HashSet<AsmLine> component_sets,
					final CallStack callStack)
					throws MsgException {

		// Returns true when the call is a source or sink, so the caller does not walk into it.
		// Sources and sinks are recognised only with TRACK_ANDROID_RSRC_TAINT.
		boolean processed_resource = false;
		// Sources and sinks are only recognised when entry points come from set_entry_points
		// (TRACK_ANDROID_RSRC_TAINT).
		if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) == 0) {
			processed_resource = false;
		} else if (ANDROID_RESOURCE.contains(classname_methodname)) {

			processed_resource = true;

			if (is_android_source_taint_type(asmline.getDescriptor())) {

				// The position of the source in ANDROID_RESOURCE is the resource index put on the
				// result, one word or two.
				final int resource_index =
						ANDROID_RESOURCE.indexOf(classname_methodname);

				final AsmLine succ_line = asmline.get_next_asmline(asmlines);

				// a long or double result takes two stack elements
				int offset;
				if (asmline.getDescriptor().endsWith(")J") ||
						asmline.getDescriptor().endsWith(")D")) {
					offset = 2;
				} else {
					offset = 1;
				}

				for (int i = 0; i < offset; i++) {
					final TypeElem taint_these = succ_line.getMergedStackElemAt(i);

					if (taint_these != null) {
						taint_all_parents_resource_tracking(taint_these,
								null,
								resource_index,
								asmline,
								null,
								null,
								null,
								false,
								true);
					}
				}
			}

		} else if (is_dangerous_call(classname_methodname + ' '
				+ asmline.getDescriptor())) {

			processed_resource = true;

			// A sink instruction is recorded once per walk of the calling method, however many
			// targets the call expands to.
			if (!component_sets.contains(asmline)) {

				// Only the top stack word, the last argument of the sink call, is checked for
				// taint.
				final TypeElem taint_these =
						asmline.getTaintedMergedStackElemAt(0);

				if (taint_these != null) {

					final int resource_index = taint_these.resource_index;
					final Vector<AsmLine> trace = form_taint_trace(asmline, taint_these);

					// the first field read in the trace
					String source_field = null;
					// The first field read in the trace from sink toward source is the field that
					// gets linked to this sink.
					for (final AsmLine trace_line : trace) {
						if (trace_line.getOpcode() == Opcodes.GETFIELD
								|| trace_line.getOpcode() == Opcodes.GETSTATIC) {
							source_field = trace_line.getClassName();
							break;
						}
					}

					if (source_field != null) {
						final TaintedField tf = tf_from_fieldname(visitations, source_field);
						// this_vm is null when the sink is not in Visitations, so the sink is
						// stored by name; otherwise it is stored by its VM.
						if (this_vm == null) {
							tf.this_field_taints_these_sinks.add(classname_methodname + ' ' + asmline.getDescriptor());
						} else {
							tf.this_field_taints_these_sinks_vm.add(this_vm);
						}
					}

					component_sets.add(asmline);

					// Records the calling line on the caller's frame before the sink frame is
					// pushed, so the stored stack shows where the sink was called.
					callStack.attach_line_number(asmline.getLineNumber());

					final String sink_classname = classname_methodname.substring(0,
							classname_methodname.indexOf('.'));

					if (this_vm == null) {
						// A placeholder VM is created for a sink not in Visitations so that it can
						// take a place on the call stack.
						this_vm = visitations.create_bogus_sink_vm(sink_classname,
								asmline.getMethodName(),
								asmline.getDescriptor());
					}

					// Sinks are pushed up into the call records only when no sources are
					// configured, which is the same condition under which
					// process_invoke_instruction consults those records.
					if (ANDROID_RESOURCE.size() == 0) {
						callStack.add_unique_taint_sink_up_stack(this_vm);
					}

					callStack.add_to_current_stack(this_vm,
							sink_classname,
							asmline.getMethodName(), asmline.getDescriptor());

					final SrcToSnk known_srctosnk = find_srctosnk_containing_trace(
							resource_index, trace);
					// A new trace gets its own SrcToSnk. For a known trace, the current stack is
					// added only if it is new and fewer than MAX_STACK_COLLECTION_SIZE stacks are
					// stored.
					if (known_srctosnk == null) {
						final SrcToSnk srctosnk = new SrcToSnk(resource_index,
								trace,
								callStack.current_stack_vms, callStack.current_linenumbers);
						srctosnk_paths.add(srctosnk);
					} else if (known_srctosnk.stack_collection_size_vm() < MAX_STACK_COLLECTION_SIZE &&
							!known_srctosnk.srcsnk_current_stack_is_in_trace_vm(
									callStack.current_stack_vms,
									callStack.current_linenumbers)) {

						known_srctosnk.srcsnk_add_unique_stack_to_trace_vm(callStack.current_stack_vms,
								callStack.current_linenumbers);
					}

					// Pops the sink frame pushed above, leaving the caller's frame on top again.
					callStack.pop();
				}
			}
		}

		return processed_resource;
	}

	private void do_repoint_timing(
			final VM vm_method,
			final String vm_classname,
			final int expansions,
			final AsmLine asmline) {
		try {
			// Writes "count caller class.methoddesc" for calls that expand to more than
			// LARGE_NUMBER_OF_CHILDREN_TIMING targets, creating the file on first use.
			if (expansions > LARGE_NUMBER_OF_CHILDREN_TIMING) {
				if (EXPANSION_COUNTS_WRITER == null) {
					EXPANSION_COUNTS_WRITER
							= new BufferedWriter(new FileWriter(EXPANSION_COUNTS_FILE, false));
				}

				final StringBuffer buffer = new StringBuffer();
				buffer.append(expansions);
				buffer.append(' ');
				buffer.append(vm_method.full_methodname());
				buffer.append(' ');
				buffer.append(vm_classname);
				buffer.append('.');
				buffer.append(asmline.getMethodName());
				buffer.append(asmline.getDescriptor());
				buffer.append('\n');

				EXPANSION_COUNTS_WRITER.write(buffer.toString());

				if (EXPANSION_WRITER_COUNT++ > 30) {
					EXPANSION_WRITER_COUNT = 0;
					EXPANSION_COUNTS_WRITER.flush();
				}
			}
		} catch (final IOException e) {
			System.out.println("ERROR: Error opening or flushing "
					+ EXPANSION_COUNTS_FILE + '\n' + e.getMessage());
		}
	}

	/**
	 * Processes every method the call in asmline expands to.
	 *
	 * @return true if everything must be reprocessed.
	 * @throws MsgException
	 */
	private boolean
			iterate_thru_asmline_calls(
					final Visitations visitations,
					final Hashtable<VM, Integer> method_param_list_table,
					final Vector<AsmLine> asmlines,
					final AsmLine asmline,
					final HashSet<AsmLine> component_sets,
					final CallStack callStack,
					final Stack<VM> parent_stack,
					final VM this_vm,
					boolean repointed) throws MsgException {

		if (asmline.vm_expansions != null && asmline.vm_expansions.size() != 0) {

			if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0 && asmline.vm_expansions.size() > 1) {
				boolean first = true;
				System.out.print(callStack.blanks() + "  expands to:");
				for (VM vm : asmline.vm_expansions) {
					final String name = vm.full_methodname();
					if (first) {
						first = false;
						System.out.println(name);
					} else {
						System.out.println(callStack.blanks() + "           " + name);
					}
				}
				if (first) {
					System.out.println();
				}
			}

			// Pushed for the whole expansion and popped after it, so parent_stack_contains can see
			// the current call's common parent at the top.
			parent_stack.push(asmline.common_parent_vm);

			for (VM vm : asmline.vm_expansions) {

				int summary_return = 0;
				// Summaries are consulted for each target except sinks. SUMMARY_SKIP stops the
				// walk of that target, and a field taint reported by the summary marks the pass as
				// needing reprocessing.
				if (!is_dangerous_call(vm.full_methodname() + ' ' + asmline.getDescriptor())) {
					summary_return =
							ClassSummaries.classes_summary(this, vm.get_classnode().name, asmlines, asmline, callStack);
				}

				if ((summary_return & SUMMARY_TAINTED_NONPUBLIC_FIELD) > 0) {
					repointed = true;
				}

				final MethodNode methodNode = vm.get_methodnode();

				// Native, abstract and interface-flagged methods have no bytecode to walk.
				if ((summary_return & SUMMARY_SKIP) <= 0
						&& (methodNode.access & Opcodes.ACC_NATIVE) <= 0
						&& (methodNode.access & Opcodes.ACC_INTERFACE) <= 0
						&& (methodNode.access & Opcodes.ACC_ABSTRACT) <= 0) {

					if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {
						System.out.println(callStack.blanks() + "  Looking at " +
								vm.full_methodname());
					}

					// A call that is a source or sink is handled there and not walked; any other
					// call is walked through process_invoke_instruction.
					if (!process_android_resource_taint(debug_level,
							visitations,
							vm,
							vm.full_methodname(),
							asmline, asmlines, component_sets, callStack)
							&& process_invoke_instruction(visitations,
									method_param_list_table,
									callStack,
									parent_stack,
									this_vm, asmline, vm, asmlines, repointed)) {

						repointed = true;
					}
				} else if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {
					System.out.println(callStack.blanks() + "  Not processing "
							+ vm.full_methodname()
							+ " method is native|interface|abstract");
				}
			}

			parent_stack.pop();
		} else {

			// the called method is not in Visitations
			String root_classname = asmline.getClassName() + '.' + asmline.getMethodName();

			// Unresolved calls are checked as sources or sinks by their "class.method" name, and
			// otherwise handed to the summary for the owner class.
			if (!process_android_resource_taint(debug_level,
					visitations,
					null,
					root_classname,
					asmline,
					asmlines,
					component_sets,
					callStack)) {

				int summary_return = ClassSummaries.classes_summary(this, asmline.getClassName(), asmlines, asmline, callStack);

				if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {
					if ((summary_return & SUMMARY_SKIP) > 0) {
						System.out.println(callStack.blanks() + "  Processed " +
								asmline.getClassName() + '.' + asmline.getMethodName()
								+ " without looking at its bytecode");
					} else {
						System.out.println(callStack.blanks() + "  Unable to process call to "
								+ asmline.getClassName() + '.' + asmline.getMethodName()
								+ ". Was not in Visitations.");
					}
				}

				if ((summary_return & SUMMARY_TAINTED_NONPUBLIC_FIELD) > 0) {
					repointed = true;
				}
			}
		}

		return repointed;
	}

	private boolean parent_stack_contains(
			final VM parent_vm,
			final Stack<VM> parent_stack) {
		boolean contains;

		if (parent_vm == null) {
			contains = false;
		} else {
			// Returns true only when the parent occurs below the top of the stack, since the top
			// is the push for the current call. For example, [P, Q, P] gives indexOf 0 < 2, so
			// true; [Q, P] gives 1, which is not below 1, so false. A null parent gives false.
			final int idx_parent = parent_stack.indexOf(parent_vm);

			if (idx_parent == -1 || idx_parent >= parent_stack.size() - 1) {
				contains = false;
			} else {
				contains = true;
			}
		}

		return contains;
	}

	/**
	 * Processes a call from running_method to method_to_run, recursing into
	 * method_to_run unless it was already processed, and taints the returned
	 * value if method_to_run returns taint.
	 *
	 * @throws MsgException
	 */
	private boolean process_invoke_instruction(final Visitations visitations,
			final Hashtable<VM, Integer> method_param_list_table,
			final CallStack callStack,
			final Stack<VM> parentstack,
			final VM running_method,
			final AsmLine asmline,
			final VM method_to_run,
			final Vector<AsmLine> asmlines,
			boolean repointed) throws MsgException {

		final String call = method_to_run.full_methodname();
		final String descriptor = asmline.getDescriptor();

		if (ok_to_process_method(method_to_run) &&
				ok_to_process_class(method_to_run.get_classnode().name)) {

			// The tainted actual arguments of the call, as a bit set in stack order.
			final int tainted_param_list_bits_set_to_1 =
					bits_representation_of_tainted_formal_params(
							method_to_run,
							asmline);

			// && binds tighter than ||. Without TRACK_ANDROID_RSRC_TAINT the call is skipped when
			// its tainted parameters were seen before; this test also records them. With
			// TRACK_ANDROID_RSRC_TAINT it is skipped on recursion through a common parent, when the
			// method is already on the stack, or when a stored call record exists and no sources
			// are configured.
			if ((debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) == 0
					&& vm_has_been_called(method_param_list_table,
							method_to_run,
							tainted_param_list_bits_set_to_1)
					||
					(debug_level & AsmOutput.TRACK_ANDROID_RSRC_TAINT) > 0 &&
							(parent_stack_contains(asmline.common_parent_vm, parentstack)
									|| callStack.method_is_in_callstack(method_to_run)
									|| (ANDROID_RESOURCE.size() == 0
											&&
											!should_process_this_vm(method_to_run, callStack,
													tainted_param_list_bits_set_to_1)))) {

				// Skip path. Without TRACK_ANDROID_RSRC_TAINT the call is skipped when its tainted
				// bits were seen before, and that check also records the bits. With the flag it is
				// skipped on recursion through a common parent, when the method is already on the
				// stack, or, when no sources are configured, when a stored call record exists.
				if ((debug_level & AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS) > 0) {
					System.out.println(callStack.blanks() + "  Ignoring " + call
							+ " no new taint since it was previously processed");
				}

				final MethodNode running_methodnode = running_method.get_methodnode();
				// A skipped callee's known return taint is still copied to the result, except when
				// the running method calls itself, since its own return taint is not final yet.
				if (!methods_are_same(running_method.get_classnode(),
						running_methodnode,
						running_methodnode.desc, call, descriptor)
						&& method_to_run.get_returns_taint()) {

					final AsmLine taints_asmline = asmline.get_next_asmline(asmlines);

					// a long or double result takes two stack elements
					final int snooped_offset = !descriptor.endsWith(")D")
							&& !descriptor.endsWith(")J") ? 1 : 2;

					// The result is one word, or two for long and double, on the following
					// instruction's stack.
					for (int index_of_top_stack = 0; index_of_top_stack < snooped_offset; index_of_top_stack++) {
						final TypeElem return_taint_elem =
								taints_asmline.getMergedStackElemAt(index_of_top_stack);

						if (return_taint_elem != null) {
							taint_all_parents_resource_tracking(
									return_taint_elem,
									null,
									method_to_run.returns_taint_resource_index,
									asmline,
									null,
									null,
									method_to_run, true,
									method_to_run.returns_taint_always);
						}
					}
				}
			} else {

				// Resets the callee before the walk so that its return taint reflects this call's
				// arguments; a return that is tainted for good keeps its source link.
				method_to_run.clear_method_TypeElems();

				// reset the taint calculations for the called method
				method_to_run.returns_taint = false;

				if (!method_to_run.returns_taint_always) {
					method_to_run.source_of_taint_typeElem = null;
				}

				taint_formal_params(visitations, asmline, method_to_run);

				// Records the call line on the caller's frame before the callee pushes its own
				// frame.
				callStack.attach_line_number(asmline.getLineNumber());

				if (recursive_traversal(visitations,
						method_param_list_table,
						method_to_run,
						callStack,
						parentstack,
						repointed)) {

					repointed = true;
				}

				// After the walk, a tainted return taints the call's result. The callee is set as
				// the source VM so that form_taint_trace can follow the taint into it.
				if (method_to_run.get_returns_taint()) {
					final AsmLine taints_asmline =
							asmline.get_next_asmline(asmlines);

					// a long or double result takes two stack elements
					final int snooped_offset = !descriptor.endsWith(")D")
							&& !descriptor.endsWith(")J") ? 1 : 2;

					for (int index_of_top_stack = 0; index_of_top_stack < snooped_offset; index_of_top_stack++) {
						final TypeElem return_taint_elem = taints_asmline.getMergedStackElemAt(index_of_top_stack);

						if (return_taint_elem != null) {
							taint_all_parents_resource_tracking(
									return_taint_elem,
									null,
									method_to_run.returns_taint_resource_index,
									asmline,
									null,
									null,
									method_to_run,
									true,
									method_to_run.returns_taint_always);
						}
					}
				}
			}
		}

		return repointed;
	}

	boolean param_is_tainted(
			final AsmLine asmline,
			final int param) throws MsgException {

		// param is a stack index counted from the top, not a parameter number. An index beyond the
		// merged stack throws rather than answering false.
		if (asmline.stackSet.size() <= param) {
			throw new MsgException(
					"Unable to determine if parameter:"
							+ param + " sent to "
							+ asmline.getClassName() + ' ' + asmline.getMethodName()
							+ " is \"tainted\"");
		}

		return asmline.getTaintedMergedStackElemAt(param) != null;
	}

	private boolean should_process_this_vm(
			final VM vm,
			final CallStack callStack,
			final int bit_list_of_params_make_false) {

		// create_vmcall(bits, false) returns null when the method should be walked. Otherwise the
		// sinks stored in that record are added to every frame on the current stack and a shortcut
		// is recorded on the entry point.
		final Visitations.VmCall vmcall =
				vm.create_vmcall(
						bit_list_of_params_make_false, false);

		boolean ret = false;
		if (vmcall == null) {
			ret = true;
		} else {
			callStack.add_unique_taint_sink_up_stack(vmcall.i_tainted_these_sinks);

			callStack.add_shortcut_vm_to_entry_point_debug(vm, bit_list_of_params_make_false);
		}

		return ret;
	}

	/**
	 * Returns a bit set of which actual parameters of the call are tainted.
	 *
	 * @throws MsgException
	 *             Should not.
	 */
	private int bits_representation_of_tainted_formal_params(
			final VM vm,
			final AsmLine asmline)
			throws MsgException {

		// the stack holds the parameters in reverse order
		final String descriptor = AsmLine.reverseDescriptor(asmline.getDescriptor());

		// Bit n is set when the n-th parameter counted from the top of the stack is tainted, which
		// is the reverse of declaration order. For "(Ljava/lang/String;J)V", J is bit 0 and String
		// is bit 1. Only the first word of a long or double is tested.
		int tainted_param_list_bits_set_to_1 = 0;

		int param = 0;
		int stack_index = 0;
		int index = Utils.index_of_next_param(descriptor, 0);
		while (index != -1) {

			if (asmline.getTaintedMergedStackElemAt(stack_index) != null && param <= 31) {
				tainted_param_list_bits_set_to_1 |= (1 << param);
			}

			++stack_index;
			final char ch = descriptor.charAt(index);
			if (ch == 'D' || ch == 'J') {
				++stack_index;
			}
			++param;

			index = Utils.index_of_next_param(descriptor, index);
		}

		return tainted_param_list_bits_set_to_1;
	}

	/**
	 * Taints the locals of the called method that receive tainted actual
	 * parameters.
	 *
	 * @return a bit set of which actual parameters are tainted
	 */
	private int taint_formal_params(final Visitations visit,
			final AsmLine asmline,
			final VM vm) throws MsgException {

		int tainted_param_list_bits = 0;

		// the stack holds the parameters in reverse order
		final String descriptor_of_succ_invoke =
				AsmLine.reverseDescriptor(asmline.getDescriptor());

		// A callee with no instructions leaves the callee side alone, but its tainted-argument
		// bits are still computed.
		final AsmLine vm_first_asmline =
				vm == null || vm.get_asmlines().isEmpty() ? null : vm.get_asmlines().elementAt(0);

		int param = 0;
		int stack_index = 0;
		int index = Utils.index_of_next_param(descriptor_of_succ_invoke, 0);
		while (index != -1) {

			final TypeElem tainted_actual_param = asmline.getTaintedMergedStackElemAt(stack_index);
			if (tainted_actual_param != null) {

				if (vm_first_asmline != null) {
					// Maps a stack index to the callee's local slot, assuming the first
					// instruction's locals hold exactly the receiver and parameters. For an
					// instance method "(Ljava/lang/String;J)V" there are 4 locals: J at stack 0
					// maps to slots 3 and 2, and String at stack 2 maps to slot 1.
					final int local_index = vm_first_asmline.getMergedLocalsSize() - stack_index - 1;
					final int width = descriptor_of_succ_invoke.charAt(index) != 'D'
							&& descriptor_of_succ_invoke.charAt(index) != 'J' ? 1 : 2;

					// The callee's locals get isTainted, not isTainted_always, with the caller's
					// argument element as their source, so traces can cross the call boundary.
					for (int slot = local_index; slot > local_index - width; slot--) {
						for (TypeElem elem : vm_first_asmline.getMergedLocVarElementAt(slot)) {
							taint_all_parents_resource_tracking(elem, null,
									tainted_actual_param.resource_index,
									asmline, tainted_actual_param, null, null, true, false);
						}
					}
				}

				// Parameters beyond the 32nd are still tainted above but cannot get a bit.
				if (param <= 31) {
					tainted_param_list_bits |= (1 << param);
				}
			}

			++stack_index;
			final char desc_char = descriptor_of_succ_invoke.charAt(index);
			if (desc_char == 'D' || desc_char == 'J') {
				++stack_index;
			}
			++param;

			index = Utils.index_of_next_param(descriptor_of_succ_invoke, index);
		}

		return tainted_param_list_bits;
	}

	public static boolean
			is_taint_type(final String pDescIter, final int onDescr_for_elementsLength) {
		// The index points at the first character of a parameter in the descriptor. Examples:
		// "Ljava/lang/StringBuilder;" is true, "Ljava/util/List;" false, "[I" true, and "[[I"
		// false, because the second character is '[' rather than a primitive.
		final char codePoint = pDescIter.charAt(onDescr_for_elementsLength);

		boolean ret = false;
		if (codePoint == 'L') {
			final String class_descriptor =
					pDescIter.substring(
							onDescr_for_elementsLength,
							pDescIter.indexOf(';', onDescr_for_elementsLength) + 1);

			ret = FIELD_CLASSES.contains(class_descriptor);
		} else if (codePoint == '[') {

			final char next_char = pDescIter.charAt(onDescr_for_elementsLength + 1);
			if (next_char == 'L') {
				final int desc_end =
						pDescIter.indexOf(';', onDescr_for_elementsLength);
				final String field_desc =
						pDescIter.substring(onDescr_for_elementsLength, desc_end + 1);

				ret = ARRAY_TAINT_TYPES.contains(field_desc);
			} else {
				ret = (FIELD_PRIMITIVES.contains(next_char));
			}
		} else {
			ret = (FIELD_PRIMITIVES.contains(codePoint));
		}

		return ret;
	}

	private boolean desc_is_group_type(final String desc) {

		// Drops the leading 'L' and the trailing ';'; for example, "Ljava/util/HashMap;" becomes
		// "java/util/HashMap", which is then checked against the map summary classes.
		final String class_name =
				desc.substring(1, desc.lastIndexOf(";"));
		return ClassSummaries.MAP_SUMMARY_CLASSES.contains(class_name);
	}

	private boolean is_field_taint_type(final String pDescIter) {
		boolean ret = false;
		final char codePoint = pDescIter.charAt(0);
		if (codePoint == 'L') {
			// Uses startsWith, so for fields only String itself counts among the string classes,
			// unlike parameters in is_taint_type. Map summary types also count.
			ret = ((pDescIter.startsWith("Ljava/lang/String;")) ||
					desc_is_group_type(pDescIter));

		} else if (codePoint == '[') {
			// Arrays qualify when they are one-dimensional primitive arrays or arrays of String or
			// boxed types; deeper arrays do not.
			ret = (FIELD_PRIMITIVES.contains(pDescIter.charAt(1)) ||
					(pDescIter.charAt(1) == 'L' &&
							ARRAY_TAINT_TYPES.contains(pDescIter)));
		} else {
			ret = (FIELD_PRIMITIVES.contains(codePoint));
		}

		return ret;
	}

	private boolean is_android_source_taint_type(final String desc) {
		// The return type starts after the last ')'. "()I" and "()Ljava/lang/String;" count as
		// source types, while "()V", "()[I" and other object returns do not.
		final int end_params = desc.lastIndexOf(')') + 1;
		boolean ret = FIELD_PRIMITIVES.contains(desc.charAt(end_params));

		if (!ret) {
			final String return_param = desc.substring(end_params);
			ret = return_param.equals("Ljava/lang/String;");
		}

		return ret;
	}

	void taint_all_parents_resource_tracking(
			final TypeElem orig_to_taint,
			final Visitations visi,
			final int resource_index,
			final AsmLine who_pushed,
			final TypeElem set_this_field_SourceOfTaint,
			final String set_this_field_elem_SourceOfTaint,
			final VM who_called_SourceOfTaint,
			final boolean taint_field,
			final boolean set_tainted_always) {

		// The taint flags are set whatever the index, but the source links and propagation to
		// parents happen only when the index is not -1 and the element is not its own source.
		if (resource_index != -1 &&
				orig_to_taint != set_this_field_SourceOfTaint) {
			set_resource_tracking(
					orig_to_taint,
					resource_index,
					who_pushed,
					set_this_field_SourceOfTaint,
					set_this_field_elem_SourceOfTaint,
					who_called_SourceOfTaint);
		}

		if (taint_field) {
			orig_to_taint.isTainted = true;
		}

		if (set_tainted_always) {
			orig_to_taint.isTainted_always = true;
		}

		if (resource_index != -1 &&
				orig_to_taint != set_this_field_SourceOfTaint) {
			// A fresh visited set for each call keeps the parent walk from looping on shared or
			// cyclic parent links.
			taint_all_parents_resource_tracking_recursive(
					new HashSet<TypeElem>(),
					orig_to_taint,
					resource_index,
					who_pushed,
					set_this_field_SourceOfTaint,
					set_this_field_elem_SourceOfTaint,
					who_called_SourceOfTaint,
					taint_field,
					set_tainted_always);
		}
	}

	/**
	 * Sets the resource index and the source of taint of the element, unless
	 * the chain of taint sources would lead back to the element.
	 */
	private void set_resource_tracking(
			final TypeElem elem,
			final int resource_index,
			final AsmLine who_tainted,
			final TypeElem source_of_taint_typeElem,
			final String source_of_taint_field,
			final VM source_of_taint_vm) {

		// The index and the tainting instruction are set unconditionally; only the source links
		// are guarded against cycles below.
		elem.resource_index = resource_index;
		elem.who_tainted = who_tainted;

		final Vector<TypeElem> visited = new Vector<TypeElem>();
		visited.add(elem);

		boolean is_cycle = false;

		TypeElem source = source_of_taint_typeElem;
		if (source == null && source_of_taint_field != null) {
			final TaintedField tf = tainted_fields.get(source_of_taint_field);
			source = tf == null ? null : tf.source_of_taint_typeElem;
		} else if (source == null && source_of_taint_vm != null) {
			source = source_of_taint_vm.source_of_taint_typeElem;
		}

		// Follows the proposed source chain through element, field and VM links. If the chain
		// leads back to elem, the old links are kept, so form_taint_trace cannot loop. Example:
		// when A's source is B and B is given A as its source, the walk from A reaches B, which is
		// already visited, so B keeps its old links.
		while (source != null && !is_cycle) {
			if (visited.contains(source)) {
				is_cycle = true;
				continue;
			}

			visited.add(source);

			TypeElem next_source = source.source_of_taint_typeElem;
			if (next_source == null && source.source_of_taint_field != null) {
				final TaintedField tf = tainted_fields.get(source.source_of_taint_field);
				next_source = tf == null ? null : tf.source_of_taint_typeElem;
			} else if (next_source == null && source.source_of_taint_vm != null) {
				final VM next_vm = source.source_of_taint_vm;
				next_source = next_vm == null ? null : next_vm.source_of_taint_typeElem;
			}

			source = next_source;
		}

		// At most one of the three links is kept: an element source wins over a field, and a field
		// wins over a VM; if all three are null the links are cleared.
		if (!is_cycle) {
			if (source_of_taint_typeElem != null) {
				elem.source_of_taint_typeElem = source_of_taint_typeElem;
				elem.source_of_taint_field = null;
				elem.source_of_taint_vm = null;
			} else if (source_of_taint_field != null) {
				elem.source_of_taint_typeElem = null;
				elem.source_of_taint_field = source_of_taint_field;
				elem.source_of_taint_vm = null;
			} else if (source_of_taint_vm != null) {
				elem.source_of_taint_typeElem = null;
				elem.source_of_taint_field = null;
				elem.source_of_taint_vm = source_of_taint_vm;
			} else {
				elem.source_of_taint_vm = null;
				elem.source_of_taint_field = null;
				elem.source_of_taint_typeElem = null;
			}
		}
	}

	/**
	 * Taints all parents of the element, recursively, with the element as
	 * their source of taint.
	 */
	private void taint_all_parents_resource_tracking_recursive(
			final HashSet<TypeElem> recursed,
			final TypeElem orig_to_taint,
			final int resource_index,
			final AsmLine who_pushed,
			final TypeElem set_this_field_SourceOfTaint,
			final String set_this_field_elem_SourceOfTaint,
			final VM who_called_SourceOfTaint,
			final boolean taint_field,
			final boolean set_tainted_always) {

		if (recursed.add(orig_to_taint)) {

			for (TypeElem parent : orig_to_taint.parents) {

				// Each parent gets the same index and flags, its own pusher as who_tainted, and
				// the child as its source element, so the trace leads from the parent back to the
				// child.
				parent.resource_index = resource_index;
				parent.who_tainted = parent.getWhoPushed();

				if (taint_field) {
					parent.isTainted = true;
				}

				if (set_tainted_always) {
					parent.isTainted_always = true;
				}

				if (orig_to_taint != parent) {
					parent.source_of_taint_typeElem = orig_to_taint;
					parent.source_of_taint_field = null;
					parent.source_of_taint_vm = null;
				}

				taint_all_parents_resource_tracking_recursive(
						recursed,
						parent,
						resource_index,
						who_pushed,
						parent,
						set_this_field_elem_SourceOfTaint,
						who_called_SourceOfTaint,
						taint_field,
						set_tainted_always);
			}
		}
	}

	private void debug_print_all_nonpublic_tainted_fields(final Visitations visitations) {
		boolean has_tainted_fields = false;
		boolean has_non_public_tainted_fields = false;

		final ArrayList<VerifierClassNode> cls_nodes = visitations.getMyClassNodes();

		System.out.println("\nList of all non-public tainted fields in all classes");

		for (final VerifierClassNode class_node : cls_nodes) {
			if (do_this_pkg(class_node)) {

				Vector<String> class_tainted_fields = get_tainted_fields_in_class(class_node);
				if (class_tainted_fields.size() > 0) {
					has_tainted_fields = true;

					boolean first_entry = true;
					for (String field : class_tainted_fields) {

						String fully_qualified_field = class_node.name + '.' + field;

						TaintedField tf = tainted_fields.get(fully_qualified_field);
						// The lookup cannot miss because every field came from tainted_fields' own
						// keys. The descriptor is blank for entries read from the fields file.
						if (!tf.is_public) {

							has_non_public_tainted_fields = true;

							if (first_entry) {
								first_entry = false;
								System.out.println("  " + class_node.name);
							}

							String is_field_taint_desc =
									tf.desc == null ? "   " : "(" + tf.desc + ") ";
							String output = "    " + is_field_taint_desc + field;

							System.out.println(output);
						}
					}
				}
			}
		}

		if (!has_tainted_fields) {
			System.out.println("No tainted fields.");
		}

		if (!has_non_public_tainted_fields) {
			System.out.println("No tainted non-public fields.");
		}
	}

	/**
	 * Only the two test gold paths are accepted; anything else throws at once, before any analysis
	 * runs.
	 */
	public void set_gold_file(final String gold_file) throws MsgException {
		if (gold_file.equals(JUNIT_SRC_TO_SINK_GOLD) ||
				gold_file.equals(JUNIT_SRC_TO_SINK_DIR_GOLD)) {
			create_this_gold_file = gold_file;
		} else {
			throw new MsgException("set_gold_file. parameter must be one of:\n" +
					JUNIT_SRC_TO_SINK_GOLD + " or" +
					JUNIT_SRC_TO_SINK_DIR_GOLD);
		}
	}

	/**
	 * Set the entry points.
	 *
	 * @param entry_points
	 *            An array of entry point method names.
	 */
	public void set_entry_points(String[] entry_points) {
		// Each entry is "class.method (desc)" with one space before the descriptor, the form that
		// is_entry_point, the entry loops and the stack printout all compare against.
		set_entry_points(new Vector<String>(Arrays.asList(entry_points)));
	}

	/**
	 * Set the entry points.
	 *
	 * @param entry_points
	 *            A vector of entry point method names.
	 */
	public void set_entry_points(Vector<String> entry_points) {
		// The caller's vector itself is kept, so changes the caller makes to it later are seen by
		// the next run.
		this.entry_points = entry_points;
	}

	public void set_taint_sources(String[] taint_sources) {
		// Each source is "class.method" without a descriptor, and its position in the array
		// becomes its resource index.
		ANDROID_RESOURCE = new Vector<String>(Arrays.asList(taint_sources));
	}

	public void set_taint_sinks(String[] taint_sinks) {
		// Each sink is "class.method descriptor" with one space between, and must match exactly.
		DANGEROUS_CALLS = new HashSet<String>(Arrays.asList(taint_sinks));
	}

	private boolean is_dangerous_call(final String method_name_desc) {
		// Exact string match, so a sink inherited by a subclass matches only when the lookup uses
		// the defining class's name.
		return DANGEROUS_CALLS.contains(method_name_desc);
	}
}
