/*
 * Runs the taint analyses end to end. Most tests compile a sample class into a fresh work folder,
 * call Fixture.verify with command-line flags and assert on the printed report and the exit code.
 * Others drive TrackConst or Tracks directly on the static VerifierClassNode.visitations. The
 * sample sources have a fixed line layout so that the expected traces, such as "5,8,10,11", match
 * the line numbers javac records. Each test pins only the report text for its own flags, with -f
 * taking a class file and -r a directory.
 */
package pac.agent.tracktaint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pac.agent.Fixture;
import pac.agent.Fixture.Result;
import pac.agent.verifier.VerifierClassNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The taint jobs from the command line (child JVMs) and through the Tracks API. */
public class TaintTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set fresh for each test by setUp; runs use it as their base, and relative arguments such as
	 * A + ".class" or "." refer to files in it.
	 */
	private File dir;

	/**
	 * A slash-separated name, used both as the source path under dir and in the expected report
	 * text.
	 */
	static final String A = "pac/test/verifier/srctosink_dir/pkga/A";

	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("work");
	}

	/** Compiles the sample class A, whose main is ByteCodeVerify's android entry point, with the given body. */
	private void compileA(String members) throws Exception {
		Fixture.compile(dir, A + ".java", "package pac.test.verifier.srctosink_dir.pkga;\npublic class A {\n"
				+ "  public static int get_gps_pos() { return 42; }\n" + members + "}\n");
	}

	@Test
	public void mReportsEachTaintedPrintlnAndNotTheCleanOne() throws Exception {
		compileA("  public static void main(String[] args) {\n" // line 4
				+ "    int pos = get_gps_pos();\n"
				+ "    System.out.println(pos);\n"
				+ "    int[] arr = new int[2];\n"
				+ "    arr[0] = pos;\n"
				+ "    StringBuilder sb = new StringBuilder();\n"
				+ "    sb.append(\"pos:\").append(arr[0]);\n"
				+ "    System.out.println(sb.toString());\n"
				+ "    int clean = 7;\n"
				+ "    System.out.println(clean);\n" // line 13
				+ "  }\n");
		// The same program is checked as a single class file and as a run over the whole work
		// folder; both must give the same report.
		for (String[] args : new String[][] {{"-fTMP", A + ".class"}, {"-rTMP", "."}}) {
			Result r = Fixture.verify(dir, args);
			assertEquals(r.out, 0, r.exit);
			assertTrue(r.out, r.out.contains("2 dangerous calls"));
			assertTrue(r.out, r.out.contains("Taint sink:  java/io/PrintStream.println (I)V\n"
					+ "  Trace of taint from source to sink:5,6\n"));
			assertTrue(r.out, r.out.contains("Taint sink:  java/io/PrintStream.println (Ljava/lang/String;)V\n"
					+ "  Trace of taint from source to sink:5,8,10,11\n"));
			assertTrue(r.out, r.out.contains("A.main  10  [iaload]"));
			assertFalse(r.out, r.out.contains("A.main  13  "));
		}
	}

	@Test
	public void mCarriesTheStoredValueThroughLibrarySummaries() throws Exception {
		// Each sink follows a library call that puts pos into a container: setCharAt, putIfAbsent,
		// putInt, and wrap followed by subSequence.
		compileA("  public static void main(String[] args) {\n" // line 4
				+ "    int pos = get_gps_pos();\n"
				+ "    StringBuilder sb = new StringBuilder(\"ab\");\n"
				+ "    sb.setCharAt(0, (char) pos);\n"
				+ "    System.out.println(sb.toString());\n" // line 8
				+ "    java.util.Map<String, Integer> m = new java.util.HashMap<String, Integer>();\n"
				+ "    m.putIfAbsent(\"k\", pos);\n"
				+ "    System.out.println(m.toString());\n" // line 11
				+ "    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8);\n"
				+ "    b.putInt(pos);\n"
				+ "    System.out.println(b.toString());\n" // line 14
				+ "    java.nio.CharBuffer cb = java.nio.CharBuffer.wrap(String.valueOf(pos));\n"
				+ "    System.out.println(cb.subSequence(0, 1).toString());\n" // line 16
				+ "  }\n");
		Result r = Fixture.verify(dir, "-fTMP", A + ".class");
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("4 dangerous calls"));
		for (String trace : new String[] {"5,7,8", "5,10,11", "5,13,14", "5,15,16"}) {
			assertTrue(trace + "\n" + r.out, r.out.contains("Trace of taint from source to sink:" + trace + "\n"));
		}
	}

	@Test
	public void mGoesOnPastArraysOfArgumentlessCallsAndMethodsMadeForIterators() throws Exception {
		// main stores into the array returned by a call with no arguments, and calls
		// forEachRemaining through a class that only implements hasNext and next.
		compileA("  public static java.util.function.Consumer<String> each;\n"
				+ "  static int[] make() { return new int[1]; }\n"
				+ "  static class It implements java.util.Iterator<String> {\n"
				+ "    public boolean hasNext() { return false; }\n"
				+ "    public String next() { return null; }\n  }\n"
				+ "  static class Bag { public java.util.Iterator<String> iterator() { return new It(); } }\n"
				+ "  public static void main(String[] args) {\n"
				+ "    make()[0] = get_gps_pos();\n"
				// It has no forEachRemaining, so a method with no instructions is made for it
				+ "    new Bag().iterator().forEachRemaining(each);\n"
				+ "  }\n");
		// A JDK copy of Iterator is put in the work folder, so the run over "." reads its bytecode
		// along with the sample's classes.
		Fixture.write(new File(dir, "java/util/Iterator.class"), Fixture.jdkClass("java/util/Iterator"));
		Result r = Fixture.verify(dir, "-rTMP", ".");
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("Looking at " + A + "$It.forEachRemaining\n"));
		// Nothing reaches a sink, so the test checks that the run finishes with exit 0 and a
		// report instead of stopping at these constructs.
		assertTrue(r.out, r.out.contains("0 dangerous calls"));
	}

	@Test
	public void trackConstTaintsTheSameCallsOnASecondRun() throws Exception {
		// gps_position returns 7; f returns its result, and g returns f's.
		Fixture.compile(dir, "pkg1/A.java", "package pkg1;\npublic class A {\n"
				+ "  public int gps_position() { return 7; }\n"
				+ "  int f() { return gps_position(); }\n"
				+ "  int g() { return f(); }\n}\n");
		VerifierClassNode.turn_off_class_relations();
		VerifierClassNode.clear_visitations();
		VerifierClassNode.verify(Files.readAllBytes(new File(dir, "pkg1/A.class").toPath()));
		// One TrackConst is reused for two runs over the same visitations; the second run must
		// still mark the same stack entry as tainted.
		TrackConst trackConst = new TrackConst();
		for (int run = 1; run <= 2; run++) {
			trackConst.track_taint(VerifierClassNode.visitations);
			// g is aload_0, invokevirtual f, ireturn: f's result is tainted at the ireturn
			assertTrue("run " + run, VerifierClassNode.visitations
					.get_stack_at_instruction_number("pkg1/A", "g", "()I", 2).elementAt(0).isTainted);
		}
	}

	@Test
	public void nListsTheNonPublicFieldsThatPublicDataReaches() throws Exception {
		// fromParam takes a parameter of a public method, fromField takes the public field, and
		// clean only gets a constant, so only the first two may be listed.
		Fixture.compile(dir, "pkg/F.java", "package pkg;\npublic class F {\n"
				+ "  public String pub;\n  private String fromParam, fromField, clean;\n"
				+ "  public void setIt(String s) { fromParam = s; }\n"
				+ "  public void copy() { fromField = pub; clean = \"x\"; }\n}\n");
		Result r = Fixture.verify(dir, "-fTN", "pkg/F.class");
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("List of all non-public tainted fields in all classes\n  pkg/F\n"));
		assertTrue(r.out, r.out.contains("(Ljava/lang/String;) fromField\n"));
		assertTrue(r.out, r.out.contains("(Ljava/lang/String;) fromParam\n"));
		assertFalse(r.out, r.out.contains(") clean"));

		// public fields inherited from a parent and from a grandparent, found through class_relations
		File tree = tmp.newFolder("tree");
		// C's private fields get g from P and f from GP, so finding both depends on walking up two
		// levels of parents.
		Fixture.compile(tree, "GP.java", "public class GP { public String f; }",
				"P.java", "public class P extends GP { public String g; }",
				"C.java", "public class C extends P { private String b, a; public void m() { b = g; a = f; } }");
		// In each row the third column is the parent, and Object's parent is "-".
		Fixture.classRelations(dir, "java/lang/Object,C,-", "GP,C,java/lang/Object", "P,C,GP", "C,C,P");
		// The run works in dir, where the relations were written, while scanning the tree folder.
		r = Fixture.verify(dir, "-rN", tree.getPath());
		assertTrue(r.out, r.out.contains("(Ljava/lang/String;) a\n") && r.out.contains("(Ljava/lang/String;) b\n"));
	}

	@Test
	public void rWritesTheFieldsFileAndTheNextRunStartsFromIt() throws Exception {
		compileA("  private static int stash;\n"
				+ "  public static void main(String[] args) {\n"
				+ "    System.out.println(stash);\n" // line 6
				+ "    stash = get_gps_pos();\n  }\n");
		File fields = new File(dir, "nonpublic_tainted_fields");
		Result r = Fixture.verify(dir, "-fTRMQ", A + ".class");
		// The first run finds no dangerous call but records A.stash in the fields file.
		assertTrue(r.out, r.out.contains("1 0 dangerous calls"));
		assertEquals(A + ".stash\n", Fixture.read(fields));

		r = Fixture.verify(dir, "-fTRMQ", A + ".class");
		assertTrue(r.out, r.out.contains("1 1 dangerous call\n"));
		assertTrue(r.out, r.out.contains("(field) Taint source:" + A + ".stash"));
		assertTrue(r.out, r.out.contains("A.main  6  [getstatic " + A + ".stash]"));
		assertEquals(A + ".stash\n", Fixture.read(fields));
	}

	@Test
	public void oPrintsTheDebugLists() throws Exception {
		compileA("  public static String name = \"n\";\n"
				+ "  public static void main(String[] args) { System.out.println(name); }\n");
		// The O letter adds the lists of entry points and public fields and the per-method line
		// display.
		Result r = Fixture.verify(dir, "-fTMO", A + ".class");
		assertTrue(r.out, r.out.contains("List of entry points(from call to set_entry_points())\n  " + A
				+ ".main ([Ljava/lang/String;)V\n"));
		assertTrue(r.out, r.out.contains("List of public fields:\n"));
		assertTrue(r.out, r.out.contains(A + ".name"));
		assertTrue(r.out, r.out.contains("DEBUG DISPLAY: Lines of class:" + A + " method:main"));
	}

	@Test
	public void pWithoutTheJdkJarPrintsTheErrorAndEnds() throws Exception {
		Fixture.classRelations(dir, "java/lang/Object,C,-");
		Result r = Fixture.verify(dir, "-p");
		// The run is expected to begin its output with the error for the JDK jar that -p reads,
		// and to end there.
		assertTrue(r.out, r.out.startsWith("Error while processing jar file "
				+ "/System/Library/Java/JavaVirtualMachines/1.6.0.jdk/Contents/Classes/classes.jar\n"));
	}

	@Test
	public void tracksApiReportsTheSourcesAndSinksGiven() throws Exception {
		Fixture.compile(dir, "pkg/Api.java", "package pkg;\npublic class Api {\n"
				+ "  static String secret() { return \"s\"; }\n"
				+ "  static void leak(String s) { }\n"
				+ "  public static void main(String[] args) {\n"
				+ "    String s = secret();\n" // line 6
				+ "    leak(\"clean\");\n"
				+ "    leak(s + \"!\");\n" // line 8
				+ "  }\n}\n");
		VerifierClassNode.turn_off_class_relations();
		VerifierClassNode.clear_visitations();
		VerifierClassNode node = VerifierClassNode.verify(Files.readAllBytes(new File(dir, "pkg/Api.class").toPath()));
		assertTrue(node.getErrorMsg(), node.success());

		Tracks tracks = new Tracks();
		// Sources are given by name alone, while entry points and sinks also carry a descriptor.
		tracks.set_entry_points(new String[] {"pkg/Api.main ([Ljava/lang/String;)V"});
		tracks.set_taint_sources(new String[] {"pkg/Api.secret"});
		tracks.set_taint_sinks(new String[] {"pkg/Api.leak (Ljava/lang/String;)V"});
		// track_taint prints its report to System.out, so output goes to a buffer. The finally
		// block restores the old stream even when the run throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			tracks.track_taint(VerifierClassNode.visitations, 0x1000 | 0x8000);
		} finally {
			System.setOut(out);
		}
		String report = buf.toString("UTF-8");
		assertTrue(report, report.contains("1 dangerous call\n"));
		assertTrue(report, report.contains("Taint source:pkg/Api.secret\n                 Taint sink:  pkg/Api.leak (Ljava/lang/String;)V"));
		assertTrue(report, report.contains("Trace of taint from source to sink:6,8\n"));
	}
}
