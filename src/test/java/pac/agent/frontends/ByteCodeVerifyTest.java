package pac.agent.frontends;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pac.agent.Fixture;
import pac.agent.Fixture.Result;
import pac.org.objectweb.asm.ClassWriter;
import pac.org.objectweb.asm.MethodVisitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pac.org.objectweb.asm.Opcodes.*;

/** ByteCodeVerify as its users start it: a child JVM with a working directory of its own. */
public class ByteCodeVerifyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	static final String GOOD = "public class Good {\n"
			+ "  private long total;\n"
			+ "  public int loop(int n) {\n"
			+ "    int s = 0;\n"
			+ "    for (int i = 0; i < n; i++) { s += i; }\n"
			+ "    return s;\n"
			+ "  }\n"
			+ "  public String guard(Object o) {\n"
			+ "    try { return o.toString(); } catch (NullPointerException e) { return \"null\"; }\n"
			+ "  }\n"
			+ "  public long add(long a, double d) { total += a + (long) d; return total << 1; }\n"
			+ "}\n";

	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("work");
		Fixture.compile(dir, "Good.java", GOOD);
	}

	/** A class whose static method bad() pops from an empty stack. */
	static File emptyStackPop(File dir) throws Exception {
		ClassWriter cw = Fixture.classWriter("EmptyPop");
		MethodVisitor mv = Fixture.method(cw, "bad", "()V");
		mv.visitInsn(POP);
		mv.visitInsn(RETURN);
		mv.visitMaxs(1, 0);
		mv.visitEnd();
		return Fixture.writeClass(dir, "EmptyPop", cw);
	}

	private void assertFails(Result r, String message) {
		assertEquals(r.out, 1, r.exit);
		assertTrue(r.out, r.out.contains(message));
		assertTrue(r.out, r.out.contains("number of methods verified errors:1"));
		assertTrue(r.out, r.out.trim().endsWith("ERROR"));
	}

	@Test
	public void verifiesAGoodClass() throws Exception {
		Result r = Fixture.verify(dir, "-fT", "Good.class");
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("number of methods verified ok:4"));
		assertTrue(r.out, r.out.contains("number of methods verified errors:0"));
		assertTrue(r.out, r.out.trim().endsWith("SUCCESS"));
	}

	@Test
	public void reportsAPopFromAnEmptyStack() throws Exception {
		emptyStackPop(dir);
		assertFails(Fixture.verify(dir, "-fT", "EmptyPop.class"), "Unable to pop. Stack is empty.");
	}

	@Test
	public void reportsAnIntLoadedFromALongSlot() throws Exception {
		ClassWriter cw = Fixture.classWriter("LongInt");
		MethodVisitor mv = Fixture.method(cw, "bad", "()V");
		mv.visitInsn(LCONST_0);
		mv.visitVarInsn(LSTORE, 0);
		mv.visitVarInsn(ILOAD, 0);
		mv.visitInsn(POP);
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();
		Fixture.writeClass(dir, "LongInt", cw);
		assertFails(Fixture.verify(dir, "-fT", "LongInt.class"), "Local variable at index 0 is long-word1\nExpected int");
	}

	@Test
	public void classRelationsRejectAnObjectWhereASubclassIsExpected() throws Exception {
		Fixture.compile(dir, "Base.java", "public class Base {}", "Sub.java",
				"public class Sub extends Base { boolean same(Base b) { return this == b; } }");
		ClassWriter cw = Fixture.classWriter("Caller");
		MethodVisitor mv = Fixture.method(cw, "take", "(LSub;)V");
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 1);
		mv.visitEnd();
		mv = Fixture.method(cw, "bad", "()V");
		mv.visitTypeInsn(NEW, "Base");
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, "Base", "<init>", "()V", false);
		mv.visitMethodInsn(INVOKESTATIC, "Caller", "take", "(LSub;)V", false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 0);
		mv.visitEnd();
		Fixture.writeClass(dir, "Caller", cw);
		Fixture.classRelations(dir, "java/lang/Object,C,-", "Base,C,java/lang/Object", "Sub,C,Base",
				"Caller,C,java/lang/Object");

		assertFails(Fixture.verify(dir, "-f", "Caller.class"), "Expected type of TOS: obj-ref(Sub)");
		assertEquals(0, Fixture.verify(dir, "-f", "Sub.class").exit);
		// without the class relations the same call passes
		assertEquals(0, Fixture.verify(dir, "-fT", "Caller.class").exit);
	}

	@Test
	public void verifiesOneMethodAndDisplaysATraversal() throws Exception {
		Result r = Fixture.verify(dir, "-fT", "Good.class", "loop");
		assertTrue(r.out, r.out.contains("number of methods verified ok:1\n"));

		r = Fixture.verify(dir, "-fT", "Good.class", "loop:L_3:0");
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("Display in method:loop traversal:0 that passess through label:L_3"));
		assertTrue(r.out, r.out.contains("End of display traversal: 0  at label: L_3"));
		assertTrue(r.out, r.out.contains("L_3   iload 3"));
	}

	@Test
	public void printsEachListing() throws Exception {
		Result r = Fixture.verify(dir, "-fTABCDFGHI", "Good.class");
		assertEquals(r.out, 0, r.exit);
		String[] listings = {"List of branch instructions - original labels",
				"List of branch instructions - simplified labels",
				"Number of target labels visited by more than one traversal: 1",
				"List of exception handlers\n  Handler for exception java/lang/NullPointerException",
				"All instructions in method loop", "Random walk thru method name: loop",
				"Merged stack:", "Merged local variables:"};
		for (String listing : listings) {
			assertTrue(listing + "\n" + r.out, r.out.contains(listing));
		}
	}

	@Test
	public void verifiesJarsDirectoriesAndTrees() throws Exception {
		File classes = new File(dir, "Good.class");
		File tree = tmp.newFolder("tree");
		assertTrue(classes.renameTo(new File(tree, "Good.class")));
		Fixture.compile(new File(tree, "sub"), "Other.java", "public class Other { int f(int x) { return -x; } }");
		File jar = Fixture.jar(new File(dir, "app.jar"), tree);

		Result r = Fixture.verify(dir, "-fT", jar.getPath());
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("Number of classes processed:2"));

		r = Fixture.verify(dir, "-dT", tree.getPath());
		assertTrue(r.out, r.out.contains("1 files processed\nSUCCESS for all"));

		Fixture.jar(new File(tree, "sub/app.jar"), new File(tree, "sub"));
		r = Fixture.verify(dir, "-rT", tree.getPath());
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("SUCCESS\n3 files processed"));

		emptyStackPop(tree);
		r = Fixture.verify(dir, "-rT", tree.getPath());
		assertEquals(r.out, 1, r.exit);
		assertTrue(r.out, r.out.contains("Error occurred on the last file processed:" + new File(tree, "EmptyPop.class")));
		r = Fixture.verify(dir, "-dT", tree.getPath());
		assertEquals(r.out, 1, r.exit);
		assertTrue(r.out, r.out.contains(new File(tree, "EmptyPop.class") + " ERROR"));
	}

	@Test
	public void optionsKTSQL() throws Exception {
		emptyStackPop(dir);
		Result r = Fixture.verify(dir, "-fKT", "EmptyPop.class");
		assertEquals("K builds Visitations without verifying\n" + r.out, 0, r.exit);

		r = Fixture.verify(dir, "-f", "Good.class");
		assertEquals(r.out, 1, r.exit);
		assertTrue(r.out, r.out.contains("class_relations (No such file or directory)"));

		// S clears every other option, T included
		Fixture.classRelations(dir, "java/lang/Object,C,-", "Good,C,java/lang/Object");
		r = Fixture.verify(dir, "-fST", "Good.class");
		assertEquals(0, r.exit);
		assertEquals("", r.out);

		r = Fixture.verify(dir, "-fQT", "EmptyPop.class");
		assertEquals(1, r.exit);
		assertFalse(r.out, r.out.contains("number of methods"));

		r = Fixture.verify(dir, "-fLT", "Good.class");
		assertTrue(r.out, r.out.contains("Have disabled ALTER_BYTE_CODE"));
	}

	@Test
	public void usageErrors() throws Exception {
		String[][] calls = {{}, {"f", "Good.class"}, {"-fZ", "Good.class"}, {"-f"}, {"-fT", "Missing.class"},
				{"-fT", "."}, {"-rT", "Good.class"}, {"-rT", ".", "extra"}};
		String[] messages = {"No Args specified", "First argument must be -<options>",
				"contains an illegal character:Z", "a .class file name must follow the '-f' option.",
				"File Missing.class does not exist.", "'-f' requires a .class file. . is a directory.",
				"The -r option requires a directory name.", "Too many parameters."};
		for (int i = 0; i < calls.length; i++) {
			Result r = Fixture.verify(dir, calls[i]);
			assertEquals(r.out, 1, r.exit);
			assertTrue(messages[i] + "\n" + r.out, r.out.contains(messages[i]));
		}
	}
}
