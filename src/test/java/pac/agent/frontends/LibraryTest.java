package pac.agent.frontends;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pac.agent.Fixture;
import pac.agent.Fixture.Result;
import pac.agent.verifier.AsmLine;
import pac.agent.verifier.AsmOutput;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.TypeElem;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.org.objectweb.asm.ClassReader;
import pac.org.objectweb.asm.tree.ClassNode;
import pac.org.objectweb.asm.tree.MethodNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The library calls: ExamineMethod, VerifyFiles, VerifierClassNode and Visitations, and TrackConst's main. */
public class LibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private byte[] calc;

	@Before
	public void setUp() throws Exception {
		VerifierClassNode.turn_off_class_relations();
		dir = tmp.newFolder("classes");
		Fixture.compile(dir, "pkg/Calc.java", "package pkg;\npublic class Calc {\n"
				+ "  int twice(int x) { int y = x * 2; return y; }\n"
				+ "  int twice(long x) { return (int) x * 2; }\n"
				+ "  int add(int a, long b) { return a + (int) b; }\n}\n");
		calc = Files.readAllBytes(new File(dir, "pkg/Calc.class").toPath());
	}

	/** twice(I)I is iload_1 iconst_2 imul istore_2 iload_2 ireturn. */
	private void assertStackAndLocals(ExamineMethod em) throws MsgException {
		Vector<AsmLine> lines = em.get_asmlines();
		assertEquals(6, em.instruction_count());
		AsmLine imul = lines.elementAt(2);
		Vector<Vector<TypeElem>> stack = em.stack_at_offset(imul.abstractNode, 2);
		assertEquals(2, stack.size());
		assertEquals("2", stack.elementAt(1).elementAt(0).toString().replaceAll(".*\\{(.*)\\}.*", "$1"));
		assertEquals(lines.elementAt(3), em.get_next_asmline(imul));
		AsmLine iload2 = lines.elementAt(4);
		assertEquals(3, em.local_vars_count_at_offset(iload2.abstractNode, 4));
		assertEquals("int", em.local_vars_at_offset(iload2.abstractNode, 4, 2).elementAt(0).toString().split(" ")[0]);
		// the offset is a hint: a wrong one still finds the instruction
		assertEquals(iload2, em.asmline_at_offset(iload2.abstractNode, 0));
	}

	@Test
	public void examineMethodByBytesAndByMethodNode() throws Exception {
		ExamineMethod byBytes = new ExamineMethod(calc, "pkg/Calc", "twice", "(I)I");
		byBytes.verify();
		assertStackAndLocals(byBytes);

		ClassNode cn = new ClassNode();
		new ClassReader(calc).accept(cn, 0);
		for (MethodNode mn : cn.methods) {
			if (mn.desc.equals("(I)I")) {
				ExamineMethod byNode = new ExamineMethod("pkg/Calc", mn);
				byNode.verify();
				assertStackAndLocals(byNode);
			}
		}

		try {
			new ExamineMethod(calc, "pkg/Calc", "twice", "(D)I").verify();
			fail("no such method");
		} catch (MsgException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unable to find method:twice (D)I"));
		}
	}

	@Test
	public void verifyFilesContinuesOnlyInTheContinueVariants() throws Exception {
		File tree = tmp.newFolder("tree");
		ByteCodeVerifyTest.emptyStackPop(tree);
		Fixture.write(new File(tree, "Good.class"), calc);
		File jar = Fixture.jar(tmp.newFile("app.jar"), tree);

		VerifierClassNode.clear_visitations();
		assertEquals(1, VerifyFiles.visit_all_classes_of_jar_continue(jar, 0));
		assertNotNull("went on past the failing class", VerifierClassNode.visitations.getMyClassNode("pkg/Calc"));
		VerifierClassNode.clear_visitations();
		assertEquals(1, VerifyFiles.recursiveCheckAllClassFilesInDir_continue(tree, 0, 0));
		assertNotNull(VerifierClassNode.visitations.getMyClassNode("pkg/Calc"));

		VerifierClassNode.clear_visitations();
		try {
			VerifyFiles.visit_all_classes_of_jar(jar, 0);
			fail("the jar holds a failing class");
		} catch (MsgException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("after successfully processing 0 classes"));
		}
		assertNull(VerifierClassNode.visitations.getMyClassNode("pkg/Calc"));
		new File(tree, "EmptyPop.class").delete();
		assertEquals(3, VerifyFiles.recursiveCheckAllClassFilesInDir(tree, 2, 0));
		assertEquals(0, VerifyFiles.recursiveCheckAllClassFilesInDir_continue(tree, 0, 0));
	}

	@Test
	public void verifyWithBufferedOutputAndQueryVisitations() throws Exception {
		VerifierClassNode bad = VerifierClassNode.verify(
				Files.readAllBytes(ByteCodeVerifyTest.emptyStackPop(dir).toPath()));
		assertFalse(bad.success());
		assertTrue(bad.getErrorMsg(), bad.getErrorMsg().contains("Unable to pop. Stack is empty."));

		VerifierClassNode node = VerifierClassNode.verifyNoVisitations(calc);
		assertTrue(node.getErrorMsg(), node.success());
		Visitations visitations = node.getVisitations();
		assertEquals(1, visitations.getMyClassNodes().size());
		ArrayList<MethodNode> methods = visitations.getMethods(visitations.getMyClassNode("pkg/Calc"));
		assertEquals(4, methods.size());
		Vector<TypeElem> stack = visitations.get_stack_at_instruction_number("pkg/Calc", "twice", "(I)I", 2);
		assertEquals("int", stack.elementAt(0).toString().split(" ")[0]);
		assertEquals("int{2}", stack.elementAt(1).toString().split(" ")[0]);
		assertEquals("(J)I", visitations.get_VisitedMethod("pkg/Calc.twice (J)I").get_formal_params());
		// a byte widens to the int parameter, a boolean does not
		assertNotNull(visitations.get_VisitedMethod("pkg/Calc.add (BJ)I"));
		assertNull(visitations.get_VisitedMethod("pkg/Calc.add (ZJ)I"));

		// each AsmOutput keeps its own target when another is made after it
		AsmOutput toStdout = new AsmOutput("C", "S", "m", "()V", AsmOutput.OUTPUT_TO_STDOUT, 0);
		AsmOutput toBuffer = new AsmOutput("C", "S", "m", "()V", AsmOutput.OUTPUT_TO_BUFFER, 0);
		toStdout.print("");
		toBuffer.println("kept");
		assertEquals("kept\n", toBuffer.getErrBuf().toString());
	}

	@Test
	public void trackConstPrintsTheParameterSuffixes() throws Exception {
		Result r = Fixture.run(dir, "pac.agent.tracktaint.TrackConst");
		assertEquals(0, r.exit);
		assertEquals("[[[I[Ljava/lang/String;I)V\n[Ljava/lang/String;I)V\nI)V\n", r.out);
	}
}
