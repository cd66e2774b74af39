/*
 * Command-line front end that verifies JVM class files, jars and directory trees, then can run
 * taint tracking over what was loaded. main hands the arguments to parseArgs, which turns the
 * option letters into AsmOutput bit flags with gatherOptions and picks one mode: a single file,
 * one directory, a directory tree, or a fixed jar-based scan. Each verification call adds classes
 * and methods to the static VerifierClassNode.visitations, which a Tracks object later walks. A
 * Tracks run is set up with entry points, taint sources and taint sinks before track_taint is
 * called. The programatic_* scenarios load library code first and mark its methods, so classes
 * loaded afterwards stay unmarked and can be told apart. The static SUCCESS flag decides the exit
 * status, and usage ends the process.
 */
package pac.agent.frontends;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import pac.agent.tracktaint.Tracks;
import pac.agent.verifier.AsmLine;
import pac.agent.verifier.AsmOutput;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.ParentTree;
import pac.agent.verifier.TypeElem;
import pac.agent.verifier.Utils;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.tree.FieldNode;
import pac.org.objectweb.asm.tree.MethodNode;

/**
 *  <code>ByteCodeVerify</code> is the front-end for the verifier and
 *  for the Taint engine.
 */
public class ByteCodeVerify {

  /**
   * Shared pass/fail flag for the whole run. checkAllClassFilesInDir, the -f branch of parseArgs,
   * programatic_jdk_only and main clear it. main turns it into exit status 0 or 1, and the -d
   * branch prints it, so nothing may set it back to true once a failure has been recorded.
   */
  private static boolean SUCCESS = true;

  // Entry points used for taint tracking with the -f and -r options
  private static String android_entry_points[] = {
    "pac/test/verifier/srctosink_dir/pkga/A.main ([Ljava/lang/String;)V"
  };

  /**
   * <code>checkAllClassFilesInDir</code> traverses a directory
   * checking all .class files in it for correctness. It does not
   * traverse sub-directories.
   *
   * @param file a <code>File</code> object with path to a directory.
   * @param debug_output_level An <code>int</code> of options.
   * @return the number of class files processed
   * @exception MsgException if an Exception happens.
   */
  private static int checkAllClassFilesInDir(File file, int debug_output_level)
    throws MsgException {

    // good_count and bad_count together make the return value. bad_count also ends the loop, so
    // the directory is only scanned until its first failing class file.
    int good_count = 0;
    int bad_count = 0;
    File classFile = null;

    // The precondition is checked before listFiles is called. A non-directory path records failure
    // in SUCCESS and throws, so the caller never receives a count for it.
    if (!file.isDirectory()) {
      SUCCESS = false;
      throw new MsgException(file.getPath() + " is not a directory");
    }

    // File.listFiles gives no guaranteed order, so which class file counts as the first failure,
    // and how many files are processed before it, can differ between platforms.
    File[] files = file.listFiles();

    // The loop runs only while bad_count is zero, so one bad class file ends the scan. Files after
    // it are neither verified nor counted.
    for (int i = 0; (bad_count == 0) && (i < files.length); i++) {
      try  {
        classFile = files[i];
        // Subdirectories and files not ending in ".class" are skipped without being counted. A
        // directory holding only a jar therefore returns 0.
        if (classFile.isFile()) {
          String name = classFile.getName();
          if (name.endsWith(".class")) {
            AsmOutput.SystemOutPrintln("########################\n", debug_output_level);
            AsmOutput.SystemOutPrintln("Processing class file: " + classFile.getPath(), debug_output_level);
            byte[] bytes = VerifierClassNode.classFileToByteArray(classFile);
            // The null method name, null label name and traversal number -1 ask verify to process
            // every method without singling out a label or a traversal.
            VerifierClassNode visitor = VerifierClassNode.verify(bytes, null, null, -1, debug_output_level, AsmOutput.OUTPUT_TO_STDOUT);

            String msg = visitor.getErrorMsg();
            if (msg != null) {
              AsmOutput.SystemOutPrintln(msg, debug_output_level);
            }
            
            // The verifier's own success verdict decides the tally, apart from any error message
            // printed above.
            boolean success = visitor.success();
            if (success) {
              ++good_count;
            }
            else {
              ++bad_count;
            }
            AsmOutput.SystemOutPrintln(classFile + (success ? " SUCCESS" : " ERROR"), debug_output_level);
          }
        }
      } catch (MsgException ex) {
        // A MsgException from reading or verifying a file counts as a bad file. It therefore also
        // stops the loop, just as a failed verification does.
        AsmOutput.SystemOutPrintln(ex.getMessage(), debug_output_level);
        ++bad_count;
      }
    }
    // SUCCESS is only ever cleared here, never set. A clean directory leaves whatever earlier
    // steps recorded.
    if (bad_count > 0) {
      SUCCESS = false;
    }
    // The count includes the failing file. Example: a directory with three class files whose
    // second fails verification gives 1 good plus 1 bad, so 2 is returned and the third file is
    // never examined.
    return good_count + bad_count;
  }

  /**
   * <code>process_list</code>
   *
   *
   * @param which_list_name a <code>String</code> value
   * @param which_list a <code>Vector<String></code> naming class files, jar files, and/or directories to be processed
   * @param options an <code>int</code> defining the verify options
   */
  static final void process_list(String which_list_name, Vector<String> which_list, int options) throws MsgException {
    // Running total across all entries of the list. It is printed once at the end under
    // which_list_name.
    int class_count = 0;
    
    for (String str : which_list) {
      // Each entry is dispatched by its suffix: ".class" is verified directly, ".jar" has all of
      // its classes visited, and anything else is treated as a directory to walk.
      if (str.endsWith(".class")) {
        File file = new File(str);
        byte[] bytes = VerifierClassNode.classFileToByteArray(file);
        VerifierClassNode visitor = VerifierClassNode.verify(bytes, null, null, -1, options, AsmOutput.OUTPUT_TO_STDOUT);

        String msg = visitor.getErrorMsg();
        if (msg != null) {
          System.out.println(msg);
        }
            
        // A single failed class file throws. The rest of the list is abandoned and the total is
        // not printed.
        if (!visitor.success()) {
          throw new MsgException("Error running verify");
        }
        ++class_count;
      }
      else if (str.endsWith(".jar")) {
        File file = new File(str);
        // In the jar branch the returned count is added to the running total.
        class_count += VerifyFiles.visit_all_classes_of_jar(file, options);
      }
      else {
        File file = new File(str);
        // The directory branch passes the running total in and assigns the result back, instead of
        // adding to it as the jar branch does.
        class_count = VerifyFiles.recursiveCheckAllClassFilesInDir(file, class_count, options);
      }
    }
    
    System.out.println("\n" + which_list_name + ": Number of classes processed:" + class_count);
  }

  /**
   *
   * get_parent_classname_recurse()
   *
   * Recursively search up the class-inherit tree for a parent which contains a method that is in Visitations.
   */
  private static String get_parent_classname_recurse(Visitations visitations, Vector<ParentTree.TreeNode> treenodes, String methodname, String desc) {
    // Searches the inheritance tree level by level. All nodes at the current level are checked
    // first, and only then are their parents, gathered into one vector, searched on the next
    // recursive call.
    String parent_classname = null;
    Vector<ParentTree.TreeNode> parents = new Vector<ParentTree.TreeNode>();

    // The loop stops at the first node that has a matching method. The earliest match in the
    // vector's order wins, even if another node at the same level would also match.
    for (int i = 0; (parent_classname == null) && (i < treenodes.size()); ++i) {
      ParentTree.TreeNode treenode = treenodes.elementAt(i);
      Visitations.VM vm = visitations.get_VisitedMethod(treenode.get_className(), methodname, desc);
      // Only methods marked 1 or 2, the marks given to the first and second library lists, count
      // as overridden. An unmarked (0) method in an ancestor is passed over, and the search climbs
      // past it.
      if ((vm != null) && ((vm.get_mark() == 1) || (vm.get_mark() == 2))) {
        parent_classname = treenode.get_className();
      }
      else {
        // A class reachable along two paths, such as through an interface and a superclass, can be
        // added twice here and examined twice on the next level.
        parents.addAll(treenode.get_parents());
      }
    }
    // Recursion ends when a level yields a match or when no node at that level has parents.
    // Example: C extends B extends A, with foo marked 1 only in A: B fails, [A] is searched next,
    // and "A" is returned.
    if ((parent_classname == null) && (parents.size() > 0)) {
      parent_classname = get_parent_classname_recurse(visitations, parents, methodname, desc);
    }
    return parent_classname;
  }

  /**
   * find_overrides
   *
   * Find methods of classes of CLASS_LIST_3 that override methods of classes of CLASS_LIST_1 or CLASS_LIST_2
   *
   * @return a vector of methods that should be used as traversal entry points
   */
  static Vector<String> find_overrides() {
    
    // Collected entries use the "class.method desc" form that Tracks.set_entry_points takes, e.g.
    // "pkg/Main.onCreate (Landroid/os/Bundle;)V".
    Vector<String> entry_points = new Vector<String>();
    Visitations visitations = VerifierClassNode.visitations;

    // For each VisitedMethod in visitations, check every parent classnode - up to the root - to see whether the method 
    // overrides a method of a parent class.

    ArrayList<VerifierClassNode> myclassnodes = visitations.getMyClassNodes();
    // Each class is judged by its first VM. The whole class is checked only when that VM is
    // unmarked, which relies on all of a class's methods sharing one mark. It also requires each
    // class node to have at least one VM, since index 0 is read without a size check.
    for (VerifierClassNode myclassnode : myclassnodes) {
      Collection<Visitations.VM> vmlist = visitations.get_VMs_of_classnode(myclassnode);
      Object[] vm_array =  vmlist.toArray();
      Visitations.VM vm = (Visitations.VM) vm_array[0];

      // Only classes whose methods are unmarked (not from CLASS_LIST_1 or CLASS_LIST_2) are checked
      if (vm.get_mark() == 0) {
        // Every method of an unmarked class is tried, including constructors and static methods,
        // because nothing filters them by name or access.
        for (int i = 0; i < vm_array.length; ++i) {

          vm = (Visitations.VM) vm_array[i];
          MethodNode methodnode = vm.get_methodnode();
          VerifierClassNode cnode = vm.get_classnode();
          String classname = cnode.name;

          // ParentTree comes from the class relations file. A class missing from it gets a message
          // and contributes no entry points, instead of failing the run.
          ParentTree.TreeNode treenode = ParentTree.findClassName(classname);
          if (treenode == null) {
            System.out.println("LIST_3 entry:" + classname + " Not found in ParentTree.\n       " + classname + " is perhaps missing from class_relations file.");
          }
          else {

            // Recursively search up the tree for a VisitedMethod of the parent classes.
            Vector<ParentTree.TreeNode> treenode_parents = treenode.get_parents();
            // The search starts at the parents, not at the class itself, so a method is never
            // reported as overriding itself.
            String p_classname = get_parent_classname_recurse(visitations, treenode_parents, methodnode.name, methodnode.desc);

            // Matches in java/lang/Object are left out, so overrides such as toString or equals do
            // not become entry points.
            if ((p_classname != null) && (!p_classname.equals("java/lang/Object"))) {
              System.out.println(myclassnode.name + "." + methodnode.name + " " + methodnode.desc + " overrides a method in " + p_classname);
              // The name printed and stored is the loaded class node's name, which is the same
              // class the VM belongs to, because the VMs come from
              // get_VMs_of_classnode(myclassnode).
              entry_points.add(myclassnode.name + "." + methodnode.name + " " +  methodnode.desc);
            }
          }
        }
      }
    }
    // An empty result is still returned, not treated as an error, so callers get zero entry points
    // and only this message.
    if (entry_points.size() == 0) {
      System.out.println("No methods from classes in CLASS_LIST_3 over-ride methods from classes of CLASS_LIST_1 or CLASS_LIST_2");
    }
    return entry_points;
  }

  /**
   * find_source_sink_paths
   *
   * @param overrides - Vector of strings naming methods that were found to override other methods.
   */
  static void find_source_sink_paths(Vector<String> overrides) throws MsgException {
    Visitations visitations = VerifierClassNode.visitations;
    // The debug level is fixed here and does not follow the command-line options.
    int debug_level = AsmOutput.TRACK_ANDROID_RSRC_TAINT;
    

    Tracks tracks = new Tracks();
    
    // The overrides found by find_overrides become the traversal starting points, so this is meant
    // to run after find_overrides on the same Visitations.
    tracks.set_entry_points(overrides);

    {
      String taint_sources[] = {
        "android/location/Location.getLatitude",
        "android/location/Location.getLongitude"
      };
      tracks.set_taint_sources(taint_sources);
    }

    {
      // Some sinks name one overload through a full descriptor, while others give only
      // "class.method" with no descriptor. Both forms are handed to Tracks unchanged.
      String taint_sinks[] = {
        "java/io/PrintStream.println (Ljava/lang/String;)V",
        "android/widget/TextView.setText (Ljava/lang/CharSequence;)V",
        "android/widget/TextView.setText (Ljava/lang/CharSequence;Landroid/widget/TextView.BufferType;)V",
        "java/io/ObjectOutputStream.writeObject",
        "java/io/FileWriter.append", 
        "java/util/zip/ZipOutputStream.write",
        "java/net/URL.openStream", 
      };
      tracks.set_taint_sinks(taint_sinks);
    }      
           
    // The result of track_taint is not used here. Any findings are reported through the output
    // level set above.
    tracks.track_taint(visitations, debug_level);  
  }

  /********************* pac/capabilities ***********************/

  private static void programatic_simple() throws MsgException {
    // Any MsgException inside is rethrown wrapped with the method name, so the caller sees which
    // scenario failed.
    try {
    
      // The bits gatherOptions sets for R and M, without the SHOW_TRAVERSAL_ON_ERR it normally adds.
      int debug_output_level = AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE | AsmOutput.TRACK_ANDROID_RSRC_TAINT;

      // The path is relative, so this only finds classes when the process runs from the directory
      // that contains bin.
      File file = new File("bin/pac/capabilities");
      // Loading goes into the static Visitations. It must happen before mark_all_vms so that the
      // mark covers these classes.
      VerifyFiles.recursiveCheckAllClassFilesInDir(file, 0, debug_output_level);

      // Mark all methods visited so far
      Visitations visits = VerifierClassNode.visitations;
      // Every method loaded so far gets mark 1, which sets these classes apart from anything
      // loaded later, since that stays unmarked.
      visits.mark_all_vms(1);
    
      // This is the same static object as visits. Reading it again does not reload anything.
      Visitations visitations = VerifierClassNode.visitations; 
      Tracks tracks = new Tracks();

      String taint_source[] = {
        "pac/capabilities/a/A.method_remove_me (Ljava/lang/String;)V",
        "pac/capabilities/a/A.main ([Ljava/lang/String;)V",
        "pac/capabilities/a/A.method_1 (Ljava/lang/String;)V",
        "pac/capabilities/a/A.method_2 (Lpac/capabilities/a/A2;)V",
        "pac/capabilities/a/A.method_4 (I)V",
        "pac/capabilities/a/A.method_6 (Ljava/nio/MappedByteBuffer;)V",
        "pac/capabilities/a/A.method_7 (Ljava/lang/String;I)V",
        "pac/capabilities/a/A.method_8 (Ljava/lang/String;)V",
        "pac/capabilities/a/A.method_9 ()V"
        
      };

      // Every listed entry point must already be in Visitations. The first missing one throws
      // before any tracking starts, instead of being silently skipped by Tracks.
      for (int i = 0; i < taint_source.length; ++i)  {
        Visitations.VM vm = visitations.get_VisitedMethod(taint_source[i]);
        if (vm == null) {
          throw new MsgException("taint sink:" + taint_source[i] + " is not in Visitations");
        }
      }
      // The array named taint_source is passed as the entry points. No taint sources are set for
      // this run.
      tracks.set_entry_points(taint_source);


      String taint_sinks[] = {
        "java/io/PrintStream.println (Ljava/lang/String;)V",
        "java/io/PrintStream.println (Ljava/lang/Object;)V",
        "java/io/PrintStream.println (I)V",
        "java/io/PrintStream.println (J)V",
      };
      tracks.set_taint_sinks(taint_sinks);

      // A true result from track_taint is reported as new non-public fields having been tainted,
      // meaning another run could find more.
      if (tracks.track_taint(visitations, debug_output_level)) {
        System.out.println("Should re-run: new non-public fields were tainted");
      }
      else {
        System.out.println("No need to re-run: no new non-public fields were tainted");
      }

    }
    catch (MsgException ex) { throw new MsgException("ERROR: programatic_simple\n" + ex.toString()); }
  }
  
  /********************* pac/test/verifier/fieldtaint ***********************/

  /**
   * <code>debug_inspect_result</code>
   *
   * @param expect_taint a <code>boolean</code> indicating if taint is expected
   * @param asmline an <code>AsmLine</code>
   * @return false if the taint found on the top of the merged stack differs from expect_taint
   */
  private static boolean debug_inspect_result(boolean expect_taint, AsmLine asmline) {
    // Checks one call site. Returns false and prints the line when the observed taint differs from
    // what was expected.
    boolean passed = true;
    // The merged stack set is indexed by stack slot, and the highest index is taken here. An
    // AsmLine with an empty set would ask for index -1, so callers must pass lines that have a
    // recorded stack.
    Vector<TypeElem> elems = asmline.getStackMergeAtIndex(asmline.getStackMergeSetSize() - 1);
    // Only the first merged alternative in that slot is tested. Other alternatives merged into the
    // same slot do not affect the result.
    if (elems.elementAt(0).get_isTainted() != expect_taint) {
      String str = (expect_taint) ? "Expected taint" : "Did not expect taint"; 
      System.out.println(str + ": " + asmline.toString());
      passed = false;
    }
    return passed;
  }

  public static void debug_inspect_results(Visitations visitations) {
        
    System.out.println("\n***\nDEBUG RESULTS");
    // Tallies over every loaded class, not only the test classes, so any reachable call named aa_t
    // or aa_u is counted.
    int passed = 0;
    int failed = 0;

    // For the stack merge info of a call to aa_t(), look for values with taint.
    // For the stack merge info of a call to aa_u(), look for values WITHOUT taint.

    ArrayList<VerifierClassNode> myclassnodes = visitations.getMyClassNodes();
    // Walks the AsmLines of every method of every loaded class, looking at call instructions.
    for (VerifierClassNode myclassnode : myclassnodes) {
      Collection<Visitations.VM> vmlist = visitations.get_VMs_of_classnode(myclassnode);
      for (Visitations.VM vm_caller : vmlist) {
        Vector<AsmLine> asmlines = vm_caller.get_asmlines();
        for (AsmLine asmline : asmlines) {
          // Unreachable lines are skipped because no stack was merged for them. Only INVOKESPECIAL
          // calls count, which in the JVM means constructors, private methods and super calls.
          if (asmline.reachable && (asmline.getOpcode() == Opcodes.INVOKESPECIAL)) {
            // Calls to aa_t are expected to have taint on the checked slot and calls to aa_u are
            // expected not to. Any other method name is ignored and left out of both counts.
            if (asmline.getMethodName().equals("aa_t")) {
              if (debug_inspect_result(true, asmline)) ++passed;
              else ++failed;
            }
            else if (asmline.getMethodName().equals("aa_u")) {
              if (debug_inspect_result(false, asmline)) ++passed;
              else ++failed;
            }
          }
        }
      }
    }
        
    // Example: four aa_t calls and two aa_u calls with one aa_u wrongly tainted prints Passed:5
    // and Failed: 1.
    System.out.println("\nPassed:" + passed);
    System.out.println("Failed: " + failed);
    System.out.println("***");
    
  }

  private static void programatic_junit_field_taint_test() {
    try {
    
      // Relative path, resolved against the working directory.
      String path_fieldtaint = "bin/pac/test/verifier/fieldtaint";
      // The JUnit class relations are loaded here and always released in the finally block, even
      // when verification throws.
      ParentTree.readClassRelationsFile_JUnit();

      File file = new File(path_fieldtaint);
      // The bits for Q and N.
      int debug_output_level = AsmOutput.QUIET | AsmOutput.TRACK_ANDROID_FIELDS;

      // The output level is Q and N. A count of zero is the only failure checked, so a directory
      // with failing classes but a non-zero count still goes on to tracking.
      int count = VerifyFiles.recursiveCheckAllClassFilesInDir(file, 0, debug_output_level);
      if (count == 0) {
        throw new MsgException("Verification failed for files in " + path_fieldtaint);
      }

      // No entry points, sources or sinks are set on this Tracks. The field-tracking flag in the
      // level decides what track_taint does.
      Tracks tracks = new Tracks();

      // For taint tracks
      Visitations visitations = VerifierClassNode.visitations;
      // track_taint's result is not used. The outcome is judged afterwards only by the aa_t/aa_u
      // check.
      tracks.track_taint(visitations, debug_output_level);  
      
      // Reads the merged stacks that verification and tracking left on the AsmLines. Errors reach
      // only the console, through the MsgException catch.
      debug_inspect_results(visitations);
    }
    catch (MsgException ex) { System.out.println(ex.getMessage()); }
    finally { ParentTree.release_classRelationsFile_JUnit(); }        
  }

  /********************* pac/test/verifier/srctosinksummaries ***********************/

  private static void programatic_junit_src_to_sink_summary() {
    try {
    
      // Relative path of the compiled test classes, processed after the jar.
      String path = "bin/pac/test/verifier/srctosink_summaries";
      ParentTree.readClassRelationsFile_JUnit();

      // do all jar files first; Make note of the jar file methods
      {
        // An absolute path to a JDK runtime jar, so this scenario only runs on a machine with that
        // layout.
        File jarfile = new File("/Library/Java/JavaVirtualMachines/jdk1.7.0_17.jdk/Contents/Home/jre/lib/rt.jar");
        VerifyFiles.visit_all_classes_of_jar(jarfile, AsmOutput.TRACK_ANDROID_RSRC_TAINT);
        Visitations jar_visitations = VerifierClassNode.visitations;
        // Marks every JDK method with 1 before the test classes are loaded. The test classes,
        // loaded next, stay unmarked.
        jar_visitations.mark_all_vms(1);
      }

      {
        File file = new File(path);
        // The bits for Q and M.
        int debug_output_level = AsmOutput.QUIET | AsmOutput.TRACK_ANDROID_RSRC_TAINT;

        // The output level is Q and M. A count of zero aborts with a message and skips tracking.
        int count = VerifyFiles.recursiveCheckAllClassFilesInDir(file, 0, debug_output_level);
        if (count == 0) {
          throw new MsgException("Verification failed for files in " + path);
        }
      }

      Tracks tracks = new Tracks();

      // A single entry point, the test's main method, in "class.method desc" form.
      tracks.set_entry_points(new String[] {"pac/test/verifier/srctosink_summaries/SrcToSinkSummaries.main ([Ljava/lang/String;)V"} );
      // Sources here name only "class.method" with no descriptor.
      tracks.set_taint_sources(new String[] {"java/lang/System.currentTimeMillis",
                                             "java/util/Date.getTime",
                                             "java/util/GregorianCalendar.toString",
                                             "java/util/Calendar.toString"});
      // An empty sink array is passed on purpose. The results are read from the merged stacks with
      // debug_inspect_results, not from sink reports.
      tracks.set_taint_sinks(new String[] {});

      // For taint tracks
      Visitations visitations = VerifierClassNode.visitations;
      tracks.track_taint(visitations, AsmOutput.QUIET | AsmOutput.TRACK_ANDROID_RSRC_TAINT);  
      
      // Checks the aa_t and aa_u call sites left by this run, in the same way as the field taint
      // test.
      debug_inspect_results(visitations);
    }
    catch (MsgException ex) { System.out.println(ex.getMessage()); }
    finally { ParentTree.release_classRelationsFile_JUnit(); }        
  }

  /********************* pac/test/verifier/jdk_srctosink ***********************/

  private static void programatic_print_jdk_entry_points() throws MsgException {
    // Declared outside the try so the finally block can close it whether or not writing fails.
    PrintWriter pw = null;
    try {

      // Creates or truncates "jdk_entry_points" in the working directory, the same file name
      // grab_jdk_entry_points reads.
      File f = new File("jdk_entry_points");
      FileWriter fw = new FileWriter(f);
      pw = new PrintWriter(fw);
      
      // NO_VERIFICATION fills Visitations with classes and methods without verifying them, which
      // is all that listing needs.
      int options = AsmOutput.NO_VERIFICATION;
      File file = new File("/Library/Java/JavaVirtualMachines/jdk1.7.0_17.jdk/Contents/Home/jre/lib/rt.jar");
      VerifyFiles.visit_all_classes_of_jar(file, options);
      Visitations visitation = VerifierClassNode.visitations;
      
      // print out each public method, class.method value.
      ArrayList<VerifierClassNode> myclassnodes = visitation.getMyClassNodes();
      for (VerifierClassNode myclassnode : myclassnodes) {
        // A class with ACC_PUBLIC clear, whether package-private or otherwise non-public, is
        // skipped entirely, together with its fields and methods.
        if ((myclassnode.access & Opcodes.ACC_PUBLIC) == 0) continue; // ignore private and package classes
        Collection<Visitations.VM> vmlist = visitation.get_VMs_of_classnode(myclassnode);

        boolean printed_classname = false;
        for (Visitations.VM vm : vmlist) {
          MethodNode methodnode = vm.get_methodnode();
          // Only public methods are listed. A public class with no public method writes nothing at
          // all, not even its fields.
          if ((methodnode.access & Opcodes.ACC_PUBLIC) > 0) {

            {
              // also print public fields
              List<FieldNode> fields = myclassnode.fields;
              // The public fields are written inside the method loop, so each one is repeated once
              // per public method of the class. Example: three public methods and two public
              // fields give six field lines.
              Iterator<FieldNode> it = fields.iterator();
              while (it.hasNext()) {
                FieldNode fieldnode = it.next();
                // Field lines use the form "class field name desc", and method lines below use
                // "class method name desc". Everything goes to both the console and the file.
                if ((fieldnode.access & Opcodes.ACC_PUBLIC) > 0) {
                  System.out.println(myclassnode.name + " field " + fieldnode.name + " " + fieldnode.desc);
                  pw.println(myclassnode.name + " field " + fieldnode.name + " " + fieldnode.desc);
                }
              }
            }

            String desc = methodnode.desc;
            System.out.println(myclassnode.name + " method " + methodnode.name + " " + desc);
            pw.println(myclassnode.name + " method " + methodnode.name + " " + desc);
          }
        }
      }
    } catch (IOException ex) {
      // Only an IOException from opening the file is converted to a MsgException. The message is
      // kept and the stack trace is dropped.
      throw new MsgException(ex.getMessage());
    }
    finally {
      // pw stays null if the FileWriter constructor threw, so the null check avoids a second
      // exception here.
      if (pw != null) pw.close();
    }
  }
  private static void programatic_jdkSrcToSink() {
    try {
    
      // Relative path for the test classes, loaded after the jar.
      String path = "bin/pac/test/verifier/jdk_srctosink";
      ParentTree.readClassRelationsFile_JUnit();

      // do all jar files first; Make note of the jar file methods
      {
        // The bits for R, O and M.
        int debug_output_level = AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE | AsmOutput.TRACK_TAINT_DISPLAY_ALL
            | AsmOutput.TRACK_ANDROID_RSRC_TAINT;
        // The whole JDK runtime jar is visited with options R, O and M before any test class,
        // which needs a large heap.
        File jarfile = new File("/Library/Java/JavaVirtualMachines/jdk1.7.0_17.jdk/Contents/Home/jre/lib/rt.jar");
        VerifyFiles.visit_all_classes_of_jar(jarfile, debug_output_level);
        Visitations jar_visitations = VerifierClassNode.visitations;
        // Marking after the jar load lets the test classes, loaded next, be told apart by their
        // mark 0.
        jar_visitations.mark_all_vms(1);
      }

      {
        File file = new File(path);
        int debug_output_level = AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE | AsmOutput.TRACK_TAINT_DISPLAY_ALL
            | AsmOutput.TRACK_ANDROID_RSRC_TAINT;

        // The test directory is verified with the same R, O and M bits. A count of zero stops the
        // scenario.
        int count = VerifyFiles.recursiveCheckAllClassFilesInDir(file, 0, debug_output_level);
        if (count == 0) {
          throw new MsgException("Verification failed for files in " + path);
        }
      }

      Tracks tracks = new Tracks();

      // Two entry points with mixed String, int and long parameters. No taint sources are set, so
      // any taint has to start from these entry points under option R.
      tracks.set_entry_points(new String[] {
        "pac/test/verifier/jdk_srctosink/JdkSrcToSink.call_1 (Ljava/lang/String;ILjava/lang/String;J)V",
        "pac/test/verifier/jdk_srctosink/JdkSrcToSink.call_2 (Ljava/lang/String;)V",
        } );
      tracks.set_taint_sources(new String[] {});

      // The sinks are methods of the test class itself, each given with a full descriptor so that
      // only that overload matches.
      tracks.set_taint_sinks(new String[] {"pac/test/verifier/jdk_srctosink/JdkSrcToSink.call_danger_str (Ljava/lang/String;)V",
                                           "pac/test/verifier/jdk_srctosink/JdkSrcToSink.call_danger_int (I)V",
                                           "pac/test/verifier/jdk_srctosink/JdkSrcToSink.call_danger_long (J)V"});

      // For taint tracks
      Visitations visitations = VerifierClassNode.visitations;
      // The same three bits as the loads are passed, so traversals show full taint output.
      tracks.track_taint(visitations, AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE
          | AsmOutput.TRACK_TAINT_DISPLAY_ALL | AsmOutput.TRACK_ANDROID_RSRC_TAINT);  
      
    }
    catch (MsgException ex) { System.out.println(ex.getMessage()); }
    finally { ParentTree.release_classRelationsFile_JUnit(); }        
  }

  /**
   * desc_contains_a_taint_type
   *
   * @param desc a <code>String</code>containing a method description
   * @return a <code>boolean</code> indicating whether the desc contains a parameter type which is susceptable to tainting
   */
  private static boolean desc_contains_a_taint_type(String desc) {

    // Returns true as soon as one parameter passes Tracks.is_taint_type. A descriptor with no
    // parameters returns false without any check.
    boolean contains_taint = false;
    // Scanning starts at offset 0 of the descriptor. Utils.index_of_next_param returns -1 once no
    // parameter remains, which ends the loop.
    int index = Utils.index_of_next_param(desc,0);
    while ((index != -1) && (!contains_taint)) {
      contains_taint = Tracks.is_taint_type(desc, index);
      // The next search starts from the current index, so each parameter is visited once, left to
      // right.
      index = Utils.index_of_next_param(desc, index); // advances index
    }
    
    return contains_taint;
  }
  
  /**
   * grab_jdk_entry_points
   *
   * Grab the jdk methods listed in jdk_entry_points that take a String parameter and use them as
   * starting points for the traversals that will take place.
   *
   * @return a <code>String[]</code> with method descriptions as found in "jdk_entry_points"
   * @exception MsgException if an error occurs
   */
  private static String[] grab_jdk_entry_points(Visitations visitations, Tracks tracks) throws MsgException {
    // Window over the line numbers of the entries file. Because the loop runs while line_count <
    // END, at most 37999 lines are read, and with START at 1 no line is skipped.
    final int START = 1;
    final int END = 38000;

    BufferedReader br = null;
    try 
    {
      Vector<String> in_no_process_classes = new Vector<String>();
      Vector<String> in_no_process_methods = new Vector<String>();
      Vector<String> vm_not_found = new Vector<String>();

      // The methods Tracks excludes from processing are computed once, before reading, so each
      // line needs only a set lookup.
      HashSet<Visitations.VM> no_process_methods = tracks.expand_no_process_methods(visitations);
      
      File file = new File("jdk_entry_points");
      FileReader reader = new FileReader(file);
      br = new BufferedReader(reader);

      Vector<String> entry_points = new Vector<String>();

      // Loop over the entries in the jdk_entry_points file.
      String line = null;
      // readLine runs only while the count is below END, so no line past the window is consumed.
      // The loop also ends at end of file.
      for (int line_count = 1; (line_count < END) && ((line = br.readLine()) != null) && (line_count < END); ++line_count) {
        // Lines before START would get a null slot, so that an entry's position in the returned
        // array still matches its line number.
        if (line_count < START) {
          entry_points.add(null);
          continue;
        }

        // Keep only entries with a String parameter
        int paren_index = line.indexOf(" (") + 1;
        // paren_index is the position just after the space of " (", on the '(' itself. If " (" is
        // missing, indexOf gives -1 and the scan starts at offset 0 instead.
        boolean found_taint_type = false;
        // Only parameters are examined. A method returning String but taking none is rejected.
        int index = Utils.index_of_next_param(line, paren_index); // advances index
        while ((index != -1) && (!found_taint_type)) {
          char ch_0 = line.charAt(index);
          // A parameter counts only when its first character is 'L' and its full object descriptor
          // is exactly "Ljava/lang/String;". Example: "java/lang/Integer.parseInt
          // (Ljava/lang/String;I)V" matches on its first parameter.
          if (ch_0 == 'L') {
            String desc_2 = line.substring(index, line.indexOf(';', index)+1);
            found_taint_type = "Ljava/lang/String;".equals(desc_2);
          }
          index = Utils.index_of_next_param(line, index); // advances index
        }
        // A String-taking line is kept only if Visitations has the method and it is not in the
        // excluded set. Either rejection is recorded for the reports below and leaves a null slot.
        if (found_taint_type) {
          // Check that this method is in Visitations and is not excluded from processing
          Visitations.VM vm = visitations.get_VisitedMethod(line);
          // The whole line is looked up as the method key, so it must have the form
          // get_VisitedMethod takes.
          if (vm == null) {
            vm_not_found.add(line);
            entry_points.add(null);
          }
          else if (no_process_methods.contains(vm)) {
            in_no_process_methods.add(line);
            entry_points.add(null);
          }
          else {
            entry_points.add(line);
          }
        }
        else {
          entry_points.add(null);
        }
      
      }

      // The three lists are printed after the loop so that rejections are grouped instead of being
      // mixed with the scan.
      if (in_no_process_classes.size() > 0) {
        System.out.println("The following entry point methods are in classes that are not to be processed");
        for (String str : in_no_process_classes) {
          System.out.println("  " + str);
        }
      }
      if (vm_not_found.size() > 0) {
        System.out.println("The following entry point methods are not in Visitations");
        for (String str : vm_not_found) {
          System.out.println("  " + str);
        }
      }
      if (in_no_process_methods.size() > 0) {
        System.out.println("The following entry points are methods not to be processed");
        for (String str : in_no_process_methods) {
          System.out.println("  " + str);
        }
      }

      // The array keeps the null slots for rejected and skipped lines. The caller passes it
      // unchanged to set_entry_points.
      String retval[] = entry_points.toArray(new String[0]);      
      return retval;

    }
    catch (IOException ex) {
      throw new MsgException(ex.getMessage());
    }
    finally {
      // Closing the reader swallows any exception, so a close failure cannot hide the IOException
      // already being converted.
      if (br != null) try {br.close();} catch (Exception ex) {}
    }
  }
  
  private static void programatic_jdk_only() {

    // Declared outside the try so the OutOfMemoryError handler can still reach whatever tracking
    // state was built before memory ran out.
    Tracks tracks = null;

    try {
    
      // Reads the full class relations file, not the JUnit one that the test scenarios use.
      ParentTree.readClassRelationsFile(); 

      // do all jar files first, Make note of the jar file methods

      int debug_output_level = AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE | AsmOutput.TRACK_ANDROID_RSRC_TAINT;
      // An absolute path to a JDK class jar, which must exist on the machine running this mode.
      File jarfile = new File("/System/Library/Java/JavaVirtualMachines/1.6.0.jdk/Contents/Classes/classes.jar");
      VerifyFiles.visit_all_classes_of_jar(jarfile, debug_output_level);
      Visitations jar_visitations = VerifierClassNode.visitations;
      // Every JDK method gets mark 1. No other classes are loaded in this scenario, so every VM
      // ends up marked.
      jar_visitations.mark_all_vms(1);

      Visitations visitations = VerifierClassNode.visitations;

      tracks = new Tracks();
      
      // The Tracks instance is passed in so the reader can consult its excluded-method set. The
      // returned array may contain null slots.
      String[] entry_points = grab_jdk_entry_points(visitations, tracks);

      tracks.set_entry_points(entry_points);
      // Sources stay empty. With option R in debug_output_level, the parameters of the chosen
      // entry points are where taint starts.
      tracks.set_taint_sources(new String[] {}); // just read the entry point parameters for taint

      String taint_strings[] = {
        "java/io/File.<init> (Ljava/io/File;Ljava/lang/String;)V",
        "java/io/File.<init> (Ljava/lang/String;)V",
        "java/io/File.<init> (Ljava/lang/String;Ljava/lang/String;)V",

      };


      // Each sink must be found in the loaded JDK. A missing one aborts with a MsgException before
      // tracking starts, which also clears SUCCESS.
      for (int i = 0; i < taint_strings.length; ++i)  {
        Visitations.VM vm = visitations.get_VisitedMethod(taint_strings[i]);
        if (vm == null) {
          throw new MsgException("taint sink:" + taint_strings[i] + " is not in Visitations");
        }
      }
      
      tracks.set_taint_sinks(taint_strings);
      
      // For taint tracks

      visitations = VerifierClassNode.visitations;
      // A true result means new non-public fields were tainted and a further run could extend
      // them.
      if (tracks.track_taint(visitations, debug_output_level)) {
        System.out.println("Should re-run: new non-public fields were tainted");
      }
      else {
        System.out.println("No need to re-run: no new non-public fields were tainted");
      }

    }
    catch (OutOfMemoryError ex)  {
      try {
        // On running out of memory, the tainted non-public fields found so far are written out and
        // the stack trace is printed as text. The error does not end the process, and SUCCESS is
        // left unchanged.
        System.out.println(ex.toString());
        if (tracks != null) {
          // tracks is null if memory ran out before the Tracks was created, in which case there is
          // nothing to write.
          tracks.write_nonpublic_tainted_fields_file();
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement elem : ex.getStackTrace()) {
          sb.append(elem.toString());
          sb.append("\n");
        }
        System.out.println(sb.toString());
      }
      catch (MsgException e) {
        System.out.println(e.toString());
      }
    }
    catch (MsgException ex) { System.out.println(ex.getMessage()); SUCCESS = false; }
    finally { ParentTree.release_classRelationsFile_JUnit(); }        
  }

  /********************* pac/srctosink ***********************/
  
  private static void programatic_junit_srctosink() {
    try {

      // The full class relations are read here, and the finally block releases them.
      ParentTree.readClassRelationsFile();

      int debug_output_level = AsmOutput.TRACK_ANDROID_RSRC_TAINT;
      
      // One class file from the test tree is verified on its own, with M as the output level.
      File file = new File("bin/pac/test/verifier/srctosink/JunitSrcToSinkTaint.class");
      byte[] bytes = VerifierClassNode.classFileToByteArray(file); 
      VerifierClassNode visitor = VerifierClassNode.verify(bytes, null, null, -1, debug_output_level, AsmOutput.OUTPUT_TO_STDOUT);

      boolean success = visitor.success();
      
      // A failed verification throws with the verifier's message, so tracking never runs on a
      // class that did not pass.
      if (!success) {
        throw new MsgException(visitor.getErrorMsg());
      }

      Visitations visitations = VerifierClassNode.visitations;
      Tracks tracks = new Tracks();

      {
        String traversal_str2 = "pac/test/verifier/srctosink/JunitSrcToSinkTaint.main ([Ljava/lang/String;)V";
        // The test class's main is the only traversal start.
        tracks.set_entry_points(new String[] {traversal_str2});
      }

      {
        String taint_sources[] = {
          "java/lang/System.currentTimeMillis",
          "java/util/Date.getTime",
          "java/util/GregorianCalendar.toString"
        };
        tracks.set_taint_sources(taint_sources);
      }

      {
        String taint_sinks[] = {
          "java/io/PrintStream.println (Ljava/lang/Object;)V",
          "java/io/PrintStream.println (Ljava/lang/String;)V",
          "java/io/PrintStream.println (I)V",
          "java/io/PrintStream.println (J)V",
        };
        tracks.set_taint_sinks(taint_sinks);
      }
           
      visitations = VerifierClassNode.visitations;
      // Tracking runs first, so the AsmLines shown next carry the merged stacks and local
      // variables from this run.
      tracks.track_taint(visitations, debug_output_level);  

      // The class and method are looked up by name after tracking so that stringbuffer_test's
      // instructions can be printed for inspection.
      VerifierClassNode classnode = visitations.getMyClassNode("pac/test/verifier/srctosink/JunitSrcToSinkTaint");
      MethodNode methodnode = visitations.getMethodNode(classnode, "stringbuffer_test", "()V");
      debug_display_method(visitations, classnode, methodnode);
    }
    catch (MsgException ex) { System.out.println(ex.getMessage()); }
    finally { ParentTree.release_classRelationsFile_JUnit(); }        
  }

  /********************* pac/test/verifier/srctosink_dir ***********************/
  /**
   * <code>programatic_junit_srctosink_dir</code> tracks taint through the classes
   * in the srctosink_dir test directory.
   */
  private static void programatic_junit_srctosink_dir() {
    
    try {
      
      // JUnit class relations are loaded here and released in finally, on both success and
      // failure.
      ParentTree.readClassRelationsFile_JUnit();

      String path = "bin/pac/test/verifier/srctosink_dir";

      File file = new File(path);
      int debug_output_level = AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE | AsmOutput.TRACK_ANDROID_RSRC_TAINT;

      // The recursive count is not checked here, so an empty or missing directory still goes on to
      // tracking with an empty Visitations.
      VerifyFiles.recursiveCheckAllClassFilesInDir(file, 0, debug_output_level);
      
      Tracks tracks = new Tracks();

      {
        String traversal_str2 = "pac/test/verifier/srctosink_dir/pkga/A.main ([Ljava/lang/String;)V";
        tracks.set_entry_points(new String[] {traversal_str2});
      }

      {
        // A method of the test class is used as the source, named without a descriptor.
        String taint_sources[] = {
          "pac/test/verifier/srctosink_dir/pkga/A.get_gps_pos"
        };
        tracks.set_taint_sources(taint_sources);
      }

      {
        String taint_sinks[] = {
          "java/io/PrintStream.println (Ljava/lang/String;)V",
          "java/io/PrintStream.println (I)V",
        };
        tracks.set_taint_sinks(taint_sinks);
      }
           
      Visitations visitations = VerifierClassNode.visitations;
      // The same R and M bits used for loading are passed, so entry-point parameters can also be
      // taint origins.
      tracks.track_taint(visitations, debug_output_level);
    }
    catch (MsgException ex) { System.out.println(ex.getMessage()); }
    finally { ParentTree.release_classRelationsFile_JUnit(); }        
  }

  private static void programatic_gps_at_home() {
    try {
    
      // An absolute path to an Android app's compiled classes on one machine. This scenario reads
      // no class relations file.
      String path = "/home/user/apac/droidsafe/android-apps/engagements/1b/apps/OpenGPSTracker/OpenGPSTracker/application/bin/classes";

      File file = new File(path);
      int debug_output_level = AsmOutput.TRACK_ANDROID_RSRC_TAINT;
      
      // Only the M bit is set, so entry-point parameters are not treated as sources. Taint must
      // come from the two location getters.
      VerifyFiles.recursiveCheckAllClassFilesInDir(file, 0, debug_output_level);
    
      Visitations visitations = VerifierClassNode.visitations; 
      Tracks tracks = new Tracks();

      {
        String taint_sources[] = {
          "android/location/Location.getLatitude",
          "android/location/Location.getLongitude"
        };
        tracks.set_taint_sources(taint_sources);
      }

      {
        String taint_sinks[] = {
          "java/io/PrintStream.println (Ljava/lang/String;)V",
          "android/widget/TextView.setText (Ljava/lang/CharSequence;)V",
          "android/widget/TextView.setText (Ljava/lang/CharSequence;Landroid/widget/TextView.BufferType;)V",
          "java/io/ObjectOutputStream.writeObject",
          "java/io/FileWriter.append",
          "java/util/zip/ZipOutputStream.write",
          "java/net/URL.openStream",
        };
        tracks.set_taint_sinks(taint_sinks);
      }
           

      // The single entry point is an activity's onCreate(Bundle) method, set after the sources and
      // sinks. Only the configuration has to be in place before track_taint.
      String traversal_str2 = "nl/sogeti/android/gpstracker/actions/ShareTrack.onCreate (Landroid/os/Bundle;)V";
      tracks.set_entry_points(new String[] {traversal_str2});
      tracks.track_taint(visitations, debug_output_level);

      
      // The names are substrings matched against full class names, so each also selects any loaded
      // class whose name contains it.
      Vector<String> classes_to_display = new Vector<String>(Arrays.asList("StatisticsCalulator", "StatisticsCalulator$atask"));
      debug_display_methods(visitations, classes_to_display);
    }
    catch (MsgException ex) { System.out.println("ERROR: programatic_at_home\n" + ex.toString()); }
  }

  private static void programatic_openGPS() {
    try {

      // Three input lists: a JDK jar, an Android platform jar and an app class directory, each
      // given as an absolute path.
      Vector<String> CLASS_LIST_1 = new Vector<String>(Arrays.asList("/System/Library/Java/JavaVirtualMachines/1.6.0.jdk/Contents/Classes/classes.jar"));
      Vector<String> CLASS_LIST_2 = new Vector<String>(Arrays.asList("/Library/android-sdk-macosx/platforms/android-4.0.4/android.jar"));
      Vector<String> CLASS_LIST_3 = new Vector<String>(Arrays.asList("/home/user/apac/droidsafe/android-apps/engagements/1b/apps/BatteryIndicator/bin/classes/com/darshancomputing/BatteryIndicatorPro"));

      /************************************************************************
       PROCESS CLASS_LIST_1, CLASS_LIST_2

       These are needed to help resolve imports in the Class to be processed.
       ************************************************************************/

      // Builds the Visitations object that can be searched for methods and fields
      process_list("CLASS_LIST_1", CLASS_LIST_1, AsmOutput.NO_VERIFICATION);

      // Mark the methods of CLASS_LIST_1 with 1
      Visitations visitations = VerifierClassNode.visitations;
      visitations.mark_all_vms(1);

      // The second list is loaded after the first was marked 1, and then only still-unmarked
      // methods get 2. The first list keeps 1, and CLASS_LIST_3, loaded next, keeps 0.
      process_list("CLASS_LIST_2", CLASS_LIST_2, AsmOutput.NO_VERIFICATION);

      // Mark the methods of CLASS_LIST_2 with 2
      visitations.mark_unmarked_vms(2);

      // Option K (NO_VERIFICATION) only builds Visitations without verifying. That is enough to
      // search for overrides.
      process_list("CLASS_LIST_3", CLASS_LIST_3, AsmOutput.NO_VERIFICATION);

      
      {
        // Overrides are found while all three lists are loaded and marked, since find_overrides
        // needs the library methods to match against.
        Vector<String> overrides = find_overrides();
        System.out.println("\nList of class.methods from LIST_3 that override methods from LIST_1 or LIST_2");
        for (String str : overrides) {
          System.out.println(str);
        }

        // free the data structures for the Visitations, ClassNodes and fields read in so far.
        visitations = null; // free visitations
        // Clearing drops the library classes, so the second pass holds only CLASS_LIST_3 and fits
        // in less memory. The override strings survive because they are plain names.
        VerifierClassNode.clear_visitations(); // free ClassNodes and Fields

        // The second pass over CLASS_LIST_3 uses TRACK_ANDROID_RSRC_TAINT (option M) rather than K,
        // so this time the classes are verified and AsmLines are built for taint tracking.
        process_list("CLASS_LIST_3", CLASS_LIST_3, AsmOutput.TRACK_ANDROID_RSRC_TAINT);

        // The static Visitations is read again after the reload, because the reference taken
        // before clearing no longer reflects what is loaded.
        visitations = VerifierClassNode.visitations; 
        Tracks tracks = new Tracks();
        
        {
          String taint_sources[] = {
            "android/location/Location.getLatitude",
            "android/location/Location.getLongitude"
          };
          tracks.set_taint_sources(taint_sources);
        }

        {
          String taint_sinks[] = {
            "java/io/PrintStream.println (Ljava/lang/String;)V",
            "android/widget/TextView.setText (Ljava/lang/CharSequence;)V",
            "android/widget/TextView.setText (Ljava/lang/CharSequence;Landroid/widget/TextView.BufferType;)V",
            "java/io/ObjectOutputStream.writeObject",
            "java/io/FileWriter.append", 
            "java/util/zip/ZipOutputStream.write",
            "java/net/URL.openStream", 
          };
          tracks.set_taint_sinks(taint_sinks);
        }      
    
        // The override list from the first pass sets the traversal starts for the second pass.
        tracks.set_entry_points(overrides);
        tracks.track_taint(visitations, AsmOutput.TRACK_ANDROID_RSRC_TAINT); 
      }

    }
    catch (MsgException ex) { System.out.println("ERROR:in programatic_openGPS\n" + ex.getMessage()); }
  }

  private static void programatic_time_taint() throws MsgException {

    // The bits for O and M.
    int options = AsmOutput.TRACK_TAINT_DISPLAY_ALL | AsmOutput.TRACK_ANDROID_RSRC_TAINT;
    String str = "bin/pac/agent/verifier/run_jar/Taint.class";
    File file = new File("bin/pac/agent/verifier/run_jar/Taint.class");
    byte[] bytes = VerifierClassNode.classFileToByteArray(file);
    // The class is verified with O and M. A relative path is used, so the working directory must
    // contain bin.
    VerifierClassNode visitor = VerifierClassNode.verify(bytes, null, null, -1, options, AsmOutput.OUTPUT_TO_STDOUT);

    String msg = visitor.getErrorMsg();
    if (msg != null) {
      System.out.println(msg);
    }
            
    // Any verification failure throws before tracking, after any error message has been printed.
    if (!visitor.success()) {
      throw new MsgException("Error running verify");
    }

    Visitations visitations = VerifierClassNode.visitations; 
    Tracks tracks = new Tracks();

    {
      String traversal_str2 = "pac/agent/verifier/run_jar/Taint.main ([Ljava/lang/String;)V";
      tracks.set_entry_points(new String[] {traversal_str2});
    }

    {
      String taint_sources[] = {
        "java/lang/System.currentTimeMillis",
        "java/util/Date.getTime"
      };
      tracks.set_taint_sources(taint_sources);
    }

    {
      String taint_sinks[] = {
        "java/io/PrintStream.println (Ljava/lang/String;)V",
        "java/io/PrintStream.println (J)V"
      };
      tracks.set_taint_sinks(taint_sinks);
    }
           
    // The same option bits go to track_taint, so O's full display is applied to the traversals.
    tracks.track_taint(visitations, options);
  }

  /**
   * <code>demo</code>
   *
   * For parsing command line args for a single file
   *
   * @param debug_output_level an <code>int</code> of options
   * @param file a <code>File</code>
   * @param methodName the method to process, or null for all
   * @param labelName the label to display traversals through, or null
   * @param traversalNum the traversal to display, or -1
   * @exception MsgException if an error occurs
   */
  private static void demo(int debug_output_level, File file, String methodName, String labelName, int traversalNum) throws MsgException {  

    // Output always goes to standard output here, whatever the debug level says.
    int output = AsmOutput.OUTPUT_TO_STDOUT;
    byte[] bytes = VerifierClassNode.classFileToByteArray(file);

    // Passing methodName, labelName and traversalNum lets verify be limited to one method, or one
    // traversal through one label.
    VerifierClassNode visitor = VerifierClassNode.verify(bytes, methodName, labelName, traversalNum, debug_output_level, output);
    boolean success = visitor.success();
    int good_methods_count = visitor.get_good_methods_count();
    int bad_methods_count = visitor.get_bad_methods_count();

    String msg = visitor.getErrorMsg();
    if (msg != null) {
      AsmOutput.SystemOutPrintln(msg, debug_output_level);
    }

    AsmOutput.SystemOutPrintln("number of methods verified ok:" + good_methods_count, debug_output_level);
    AsmOutput.SystemOutPrintln("number of methods verified errors:" + bad_methods_count, debug_output_level);
    AsmOutput.SystemOutPrintln(((success) ? "SUCCESS" : "ERROR"), debug_output_level);
    // The display below only runs after a fully successful verification.
    if (success == true) {
      Visitations visitations =  visitor.getVisitations();
      // just programatic display
      if (visitations != null) {
        System.out.println("\nPROGRAMATIC DISPLAY");
        ArrayList<VerifierClassNode> myclassnodes = visitations.getMyClassNodes();
        for (VerifierClassNode myclassnode : myclassnodes) {
          Collection<Visitations.VM> vmlist = visitations.get_VMs_of_classnode(myclassnode);
          for (Visitations.VM vm : vmlist) {
            System.out.println("class:" + myclassnode.name + " Method:" + vm.get_methodnode().name);
            
            // Asks for the stack before the 0-based instruction number 4 of each method. A null
            // result means no stack is available there, which can happen for a method shorter than
            // five instructions.
            Vector<TypeElem> stk = visitations.get_stack_at_instruction_number(myclassnode.name, vm.get_methodnode().name, vm.get_methodnode().desc, 4);
            if (stk != null) {
              System.out.println("   Stack at 0-based instruction:4");
              // The stack is printed from its last element down to index 0, one element per line.
              for (int i = stk.size() - 1; i >= 0; --i) {
                TypeElem elem = stk.elementAt(i);
                System.out.println("    " + elem.toString());
              }
            }
            Vector<AsmLine> asmlines = vm.get_asmlines();
            for (AsmLine asmline : asmlines) {
              // Unreachable lines are skipped, as they have no merged state to print.
              if (!asmline.reachable) {
                continue;
              }
              System.out.println(asmline.getOpcodeName());
              {
                System.out.println("  merged stack");
                // Each row is one stack slot, highest index first. The alternatives merged into
                // that slot share the row, separated by two spaces.
                for (int index = asmline.getStackMergeSetSize() - 1; index >= 0; --index) {
                  System.out.print("    ");
                  Vector<TypeElem> stack_elems = asmline.getStackMergeAtIndex(index);
                  for (TypeElem elem : stack_elems) {
                    System.out.print(elem.toString() + "  ");
                  }
                  System.out.println();
                }
              }
              System.out.println("  merged local variables");
              Vector<Integer> indexes = asmline.getMergedLocVarIndexes();
              for (Integer intobj : indexes) {
                System.out.print("    " + intobj.toString() + ": ");
                // Each merged local variable prints its index and then every alternative type
                // joined by " | ", e.g. "    1: I | F".
                Vector<TypeElem> vec = asmline.locVarsSet.get(intobj);
                boolean firstTime = true;
                for (TypeElem elem : vec) {
                  if (!firstTime) {
                    System.out.print(" | ");
                  }
                  System.out.print(elem.toString());
                  firstTime = false;
                }
                System.out.println("");
              }
            }
            System.out.println("\n===\n");
          }
        }
      }

      {
        // A second pass over the same classes prints each method's parameters and then looks the
        // method up again by node and by name/desc, checking that these lookups agree.
        ArrayList<VerifierClassNode> myclassnodes = visitations.getMyClassNodes();
        for (VerifierClassNode myclassnode : myclassnodes) {
          VerifierClassNode node = visitations.getMyClassNode(myclassnode.name);
          if (node != null) {
            ArrayList<MethodNode> methods = visitations.getMethods(node);
            for (MethodNode method_node : methods) {
              System.out.print(method_node.name);
              System.out.println("(" + VerifierClassNode.getMethodParameters(method_node) + ")");
        
              // The next set of calls just for testing
              Visitations.VM vm  = visitations.get_VisitedMethod(myclassnode, method_node);
              // The VM found from the node pair should report the same method name as the node,
              // and the line prints it followed by the descriptor.
              System.out.println("" + vm.get_methodnode().name + method_node.desc);

              MethodNode meth_node = visitations.getMethodNode(myclassnode, method_node.name, method_node.desc);
              System.out.println("" + meth_node.name + "(" + VerifierClassNode.getMethodParameters(meth_node) + ")");
              System.out.println();
            }
          }
        }
      }
      System.out.println("END PROGRAMATIC DISPLAY\n");
    }
  }

  private static int gatherOptions(String options, String classScope) {
    // Starts at SHOW_TRAVERSAL_ON_ERR so option E (show traversal on error) is always on, even
    // when 'E' is not given.
    int retval = AsmOutput.SHOW_TRAVERSAL_ON_ERR;

    // The allowed characters are '-', the letters A to T, and the mode letters passed in
    // classScope. Example: "-fHM" passes, while "-fZ" calls usage, which ends the process.
    String validChars = "-ABCDEFGHIJKLMNOPQRST" + classScope;
    // Each character is checked before any bits are set, so an illegal character anywhere rejects
    // the whole option string.
    for (int i = 0; i < options.length(); ++i) {
      if (validChars.indexOf(options.charAt(i)) == -1) {
        usage("Options:" + options + " contains an illegal character:" + options.charAt(i));
      }
    }
    // Each letter ORs in its own bit, and letter order does not matter. Example: "-rM" yields
    // SHOW_TRAVERSAL_ON_ERR plus TRACK_ANDROID_RSRC_TAINT.
    if (options.contains("A")) {
      retval |= AsmOutput.SHOW_BRANCH_INSTRUCTIONS_ORIGINAL_LABELS;
    }
    if (options.contains("B")) {
      retval |= AsmOutput.SHOW_BRANCH_INSTRUCTIONS_SIMPLE_LABELS;
    }
    if (options.contains("C")) {
      retval |= AsmOutput.SHOW_BRANCHED_TO_INSTRUCTIONS;
    }
    if (options.contains("D")) {
      retval |= AsmOutput.SHOW_EXCEPTION_BLOCKS;
    }
    if (options.contains("E")) {
      retval |= AsmOutput.SHOW_TRAVERSAL_ON_ERR;
    }
    if (options.contains("F")) {
      retval |= AsmOutput.SHOW_ALL_INSTRUCTIONS;
    }
    if (options.contains("G")) {
      retval |= AsmOutput.SHOW_RANDOM_WALK;
    }
    if (options.contains("H")) {
      retval |= AsmOutput.SHOW_MERGED_STACK;
    }
    if (options.contains("I")) {
      retval |= AsmOutput.SHOW_MERGED_LOCAL_VARS;
    }
    if (options.contains("J")) {
      retval |= AsmOutput.NO_VISITATIONS;
    }
    if (options.contains("K")) {
      retval |= AsmOutput.NO_VERIFICATION;
    }
    if (options.contains("L")) {
      retval |= AsmOutput.ALTER_BYTE_CODE;
    }
    if (options.contains("M")) {
      retval |= AsmOutput.TRACK_ANDROID_RSRC_TAINT;
    }
    if (options.contains("N")) {
      retval |= AsmOutput.TRACK_ANDROID_FIELDS;
    }
    if (options.contains("O")) {
      retval |= AsmOutput.TRACK_TAINT_DISPLAY_ALL;
    }
    if (options.contains("P")) {
      retval |= AsmOutput.TRACK_TAINT_DISPLAY_TRAVERSALS;
    }
    // The bits skip TRACK_TAINT_CREATE_GOLD, so Q maps to QUIET rather than the next bit after P.
    if (options.contains("Q")) {
      retval |= AsmOutput.QUIET;
    }
    if (options.contains("R")) {
      retval |= AsmOutput.TRACK_ANDROID_RSRC_ENTRY_PT_IS_TAINT_SOURCE;
    }
    if (options.contains("T")) {
      retval |= AsmOutput.TURN_OFF_CLASS_RELATIONS;
    }
    // S is checked last and wipes every bit, including the default set at the start, so "-fHS"
    // returns 0.
    if (options.contains("S")) {
      retval = 0;
    }

    return retval;
  }

  /**
   * Processes the command line args
   */
  private static void parseArgs(String args[]) throws MsgException {
   
    // Only called with at least one argument, since main handles an empty array.
    String arg_0 = args[0];
    File file = null;

    // usage never returns, so code after this check only runs when the first argument starts with
    // '-'.
    if (!arg_0.startsWith("-")) {
      usage("First argument must be -<options>");
    }

    // The mode letters f, d, r and p are passed as extra valid characters. They map to no bits and
    // are only used to pick the branch.
    int debug_output_level = gatherOptions(arg_0, "fdrp");

    // process a single specified file; Optionally give method name, label name, and traversal number
    if (arg_0.contains("f")) {
      // The mode is picked by testing f, d, r and then p, so a string holding several mode letters
      // takes the first one in that order.
      if (args.length > 1) {
        file = new File(args[1]);
        // A directory given to -f ends the process through usage. Any other path, including a jar
        // or a missing file, goes on.
        if (file.isDirectory()) {
          usage("'-f' requires a .class file. " + file.getPath() + " is a directory.");
        }
        else {
          // optionally get method name, label name, and number of traversals
          String methodName = null;
          String labelName = null;
          int traversalNum = -1;
          if (args.length > 2) {
            // The optional third argument is "method:label:traversal". Example: "main:L_9:3" gives
            // method main, label L_9 and traversal 3.
            String tokens[] = args[2].split(":");
            // One or three tokens are accepted. Two, e.g. "main:L_9", call usage, so a label needs
            // a traversal number too.
            if (tokens.length == 1 || tokens.length == 3) {
              methodName = tokens[0].trim();
              labelName = (tokens.length > 1) ? tokens[1].trim() : null;
              // Integer.valueOf throws NumberFormatException for a non-numeric traversal token.
              // That exception is not a MsgException and is not caught in main.
              traversalNum = (tokens.length > 2) ? Integer.valueOf(tokens[2]).intValue() : -1;
              // Empty tokens become null. Example: ":L_9:3" leaves methodName null, so all methods
              // are processed while label and traversal still apply.
              if (methodName.length() == 0) {
                methodName = null;
              }
              if (labelName != null && labelName.length() == 0) {
                labelName = null;
              }
            }
            else {
              usage(null);
            }
          }
          // A name ending in ".jar" visits every class in the jar, and the method, label and
          // traversal parsed above are not used.
          if (file.getName().endsWith(".jar")) {
            int class_count = VerifyFiles.visit_all_classes_of_jar(file, debug_output_level);
            AsmOutput.SystemOutPrintln("Number of classes processed:" + class_count, debug_output_level);
          }
          else {
            byte[] bytes = VerifierClassNode.classFileToByteArray(file);
            VerifierClassNode visitor = VerifierClassNode.verify(bytes, methodName, labelName, traversalNum, debug_output_level, AsmOutput.OUTPUT_TO_STDOUT);

            boolean success = visitor.success();
            int good_methods_count = visitor.get_good_methods_count();
            int bad_methods_count = visitor.get_bad_methods_count();

            String msg = visitor.getErrorMsg();
            if (msg != null) {
              AsmOutput.SystemOutPrintln(msg, debug_output_level);
            }

            AsmOutput.SystemOutPrintln("number of methods verified ok:" + good_methods_count, debug_output_level);
            AsmOutput.SystemOutPrintln("number of methods verified errors:" + bad_methods_count, debug_output_level);

            AsmOutput.SystemOutPrintln(((success) ? "SUCCESS" : "ERROR"), debug_output_level);

            // A failed class is recorded in the shared flag so that main exits with status 1 after
            // printing its counts.
            if (success == false) {
              SUCCESS = false;
            }
            // Option L: altering the byte code is disabled
            if ((debug_output_level & AsmOutput.ALTER_BYTE_CODE) != 0) {
              // With option L, an IOException is thrown and caught at once, so only its message is
              // printed and no byte code is written.
              FileOutputStream outstream = null;
        														
              try {
                throw new IOException("Have disabled ALTER_BYTE_CODE");
              } catch ( IOException ex ) {
                System.out.print(ex.getMessage());
              } finally {
                try {outstream.close();} catch (Exception ex) {}
              }
            }
          }

          // Options M or N: track taint from the android entry points
          Visitations visitations;
          // Tracking runs after a class or a jar when M or N is set and Visitations exists. The
          // assignment inside the condition only happens when one of those bits is present.
          if (((debug_output_level & (AsmOutput.TRACK_ANDROID_RSRC_TAINT | AsmOutput.TRACK_ANDROID_FIELDS)) != 0) && ((visitations =  VerifierClassNode.visitations) != null)) {
            Tracks track = new Tracks();
            track.set_entry_points(android_entry_points);
            track.track_taint(visitations, debug_output_level);

            // With O also set, every method's instructions are shown with their merged state after
            // tracking.
            if ((debug_output_level & AsmOutput.TRACK_TAINT_DISPLAY_ALL) > 0) {
              debug_display_methods(visitations, null);
            }
          }

        }
      }
      else {
        usage("a .class file name must follow the '-f' option.");
      }
    }
    else if (arg_0.contains("d")) {
      if (args.length > 1) {
        file = new File(args[1]);
        // -d scans only the named directory, not its subdirectories, and stops at the first
        // failing class.
        int count = checkAllClassFilesInDir(file, debug_output_level);
        AsmOutput.SystemOutPrintln(count +  " files processed", debug_output_level);
        // SUCCESS may already be false from the scan, and that is what decides the message printed
        // here.
        AsmOutput.SystemOutPrintln((SUCCESS) ? "SUCCESS for all" : "ERROR", debug_output_level);
      }
      else {
        usage("a directory name must follow the '-d' option.");
      }
    }

    // Walk through directory tree from given directory
    else if (arg_0.contains("r")) {
      if (args.length > 1) {
        // -r takes exactly one directory. Extra arguments or a non-directory end the process
        // through usage.
        if (args.length > 2) {
          usage("Too many parameters.\nThe -r option should be followed by a single parameter: a directory.");
        }

        file = new File(args[1]);
        if (!file.isDirectory()) {
          usage("The -r option requires a directory name.\n" + file.getPath() + " is not a directory");
        }
        
        {
          // The walk starts from a running count of 0 and returns the number of class files
          // processed.
          int count = VerifyFiles.recursiveCheckAllClassFilesInDir(file, 0, debug_output_level);
          // SUCCESS is printed whenever at least one class was processed. This check is based only
          // on the count.
          if (count > 0)  {
            AsmOutput.SystemOutPrintln("SUCCESS", debug_output_level);
          }
          AsmOutput.SystemOutPrintln(count +  " files processed", debug_output_level);
          {
            Visitations visitations;
            // The same post-load tracking as in -f, using the fixed android_entry_points.
            if (((debug_output_level & (AsmOutput.TRACK_ANDROID_RSRC_TAINT | AsmOutput.TRACK_ANDROID_FIELDS)) != 0) && ((visitations =  VerifierClassNode.visitations) != null)) {
              Tracks track = new Tracks();
              track.set_entry_points(android_entry_points);
              track.track_taint(visitations, debug_output_level); 

              if ((debug_output_level & AsmOutput.TRACK_TAINT_DISPLAY_ALL) > 0) {
                debug_display_methods(visitations, null);
              }

            }
          }
        }
      }
      else {
        usage("a directory name must follow the '-r' option.");
      }
    }

    else if (arg_0.contains("p")) {
      // just some timers
      
      Calendar cal = new GregorianCalendar();
      // The start time is read with Calendar.HOUR, which runs 0 to 11, plus AM_PM, so noon shows
      // as 0 PM.
      int hr_start =  cal.get(Calendar.HOUR);
      int min_start = cal.get(Calendar.MINUTE);
      String am_pm_start = (cal.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";
      
      String methodName = null;
      String labelName = null;
      int traversalNum = -1;

      // Option J disables visitations
      if ((debug_output_level & AsmOutput.NO_VISITATIONS) != 0) {
        // Option J (NO_VISITATIONS) turns off the Visitations that programatic_jdk_only needs.
        throw new MsgException("Do not disable visitations with -p");
      }
      // The optional method/label/traversal argument is parsed with the same 1-or-3 token rule as
      // -f.
      if (args.length > 2) {
        String tokens[] = args[2].split(":");
        if (tokens.length == 1 || tokens.length == 3) {
          methodName = tokens[0].trim();
          labelName = (tokens.length > 1) ? tokens[1].trim() : null;
          traversalNum = (tokens.length > 2) ? Integer.valueOf(tokens[2]).intValue() : -1;
          if (methodName.length() == 0) {
            methodName = null;
          }
          if (labelName != null && labelName.length() == 0) {
            labelName = null;
          }
        }
        else {
          usage(null);
        }
      }

      File file_2 = (args.length > 1) ? new File(args[1]) : null;
      
      // Runs the fixed JDK scenario. That scenario reads its own jar path and entries file, not
      // the arguments parsed above.
      programatic_jdk_only();

      cal = new GregorianCalendar();
      int hr_done =  cal.get(Calendar.HOUR);
      int min_done =  cal.get(Calendar.MINUTE);
      String am_pm_done = (cal.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";
      
      // Minutes are printed without padding, e.g. a 9:05 start prints "9:5(AM)".
      System.out.println(hr_start + ":" + min_start + "(" + am_pm_start + ")" + "    " + hr_done + ":" + min_done + "(" + am_pm_done + ")");
      
    }
    
    else usage("Missing f, d, or r option");
  }

  /**
   * <code>debug_display_method</code>
   *
   * @param visitations a <code>Visitations</code> to obtain list of method insturctions
   * @param classnode a <code>VerifierClassNode</code> for the class containing the method in methodnode
   * @param methodnode a <code>MethodNode</code>
   * @exception MsgException if an error occurs
   */
  public static void debug_display_method(Visitations visitations, VerifierClassNode classnode, MethodNode methodnode) throws MsgException {
    try {
      // Throws if the method has no AsmLines in Visitations. The catch below rethrows with the
      // method name added.
      Vector<AsmLine> asmlines = visitations.getAsmLinesOfMethod(classnode, methodnode);
      System.out.println("DEBUG DISPLAY: Lines of class:" + classnode.name + " method:" + methodnode.name + " " + methodnode.desc);

      // Each AsmLine is printed with its merged stack and merged local variables, indented under
      // the instruction, and the output is in the order the list holds them.
      for (AsmLine asmline : asmlines) {
        asmline.printAsmLine();
        System.out.print(asmline.asmline_stackset_toString("         Merged stack:", "            "));
        System.out.print(asmline.asmline_locvarSet_toString("         Merged local variables:", "           "));
      }
      System.out.println("DEBUG DISPLAY : end of method:" + methodnode.name);
      System.out.println();
      
    }
    catch (MsgException ex) { throw new MsgException("Unable to display lines of method:" + methodnode.name + "\n" + ex.toString()); }
  }

  /**
   * <code>debug_display_methods</code> displays all instruction lines in all methods
   *
   * @param classes_to_display a <code>Vector</code> containing strings naming classes.
   * If any string in classes_to_display is a substring of a class name, then that class is processed.
   * If classes_to_display is null, then all methods are processed.
   * @param visitations a <code>Visitations</code> to obtain list of method insturctions
   */
  public static void debug_display_methods(Visitations visitations, Vector<String> classes_to_display) {
    // Classes are taken from the Visitations list and looked up again by name. A class whose
    // lookup fails is skipped.
    ArrayList<VerifierClassNode> myclassnodes = visitations.getMyClassNodes();
    for (VerifierClassNode myclassnode : myclassnodes) {
      VerifierClassNode classnode = visitations.getMyClassNode(myclassnode.name);
      if (classnode != null) {

        boolean do_display = true;
        // A null filter shows every class. Otherwise a class is shown if any filter string occurs
        // anywhere in its name.
        if (classes_to_display != null) {
          String classnodename = classnode.name;
          do_display = false;
          for (String classname : classes_to_display) {
            // Substring matching: the filter "Calc" also selects "pkg/CalcHelper" and
            // "pkg/Calc$Inner".
            if (classnodename.contains(classname)) {
              do_display = true;
              break;
            }
          }
        }
        ArrayList<MethodNode> methods = visitations.getMethods(classnode);
        for (MethodNode methodnode : methods) {
          // One method that fails to display is reported and the loop moves on, so a single bad
          // method does not hide the others.
          try {
            if (do_display) {
              debug_display_method(visitations, classnode, methodnode);
            }
          }
          catch (MsgException ex) { System.out.println(ex.toString()); }
        }
      }
    }
  }

  /**
   * Write the help and usage mesages
   */
  private static void usage(String msg) {

    // A null message prints only the usage text, with no leading error line.
    if (msg != null) {
      System.out.println(msg);
      System.out.println();
    }
    System.out.println("Usage");
    System.out.println( "-f[<options>] <.class-file> | -d[<options>] <directory> | -r[<options>] <directory> | -p[<options>][<directory>]");
    System.out.println("example: -f file.class");
    System.out.println("  All traversals for all methods and exceptions in file file.class are verified.");
    System.out.println("example: -dF path/to/directory");
    System.out.println("  All .class files in the given direcotry are processed.");
    System.out.println("  All instruction for all methods of those .class files are printed");
    System.out.println("example: -rG path/to/dir");
    System.out.println("  All .class files in all directories in and below 'dir' are processed.");
    System.out.println("  A random walk through the instruction is performed for each method in each class.");
    System.out.println();
    System.out.println(" -f[<options>] <.class-file> [<method-name>[:<label-name>:<traversal-number>]");
    System.out.println("example: -f  /path/to/file.class");
    System.out.println("  All traversals are checked for all method and exception handlers in file.class");
    System.out.println("example: -fH /path/to/file.class  main");
    System.out.println("  All traversals are checked in method 'main' in file 'file.class'.");
    System.out.println("example: -fH /path/to/file.class main:L_9:3");
    System.out.println("  Method 'main' in file 'file.class' is processed.");
    System.out.println("  Display the 3rd (0-based) traversal passing through the instruction at label L_9 in method 'main' file 'file.class'.");
    System.out.println("  Doing a run with the -C option displays the list of jumped-to labels, each with a count of the traversals passing through.");
    System.out.println();
    System.out.println("options determine output for each method processed");
    System.out.println("A List instructions that branch. Display original labels.");
    System.out.println("B List instructions that branch. Display simplified labels.");
    System.out.println("C List instructions that are branched to from another instructions.");
    System.out.println("  For each such target label give a count of how many instructions branch to the label.");
    System.out.println("D List exception handlers.");
    System.out.println("E Show traversal on error. This option is always on.");
    System.out.println("F List all instructions in the method.");
    System.out.println("G Random walk: List instructions of a traversal that takes a random path at each branch instruction.");
    System.out.println("H Show merged stacks");
    System.out.println("I Show merged local variables");
    System.out.println("J Do not collect class/method/AsmLine visitations(This avoids out-of-memory errors)");
    System.out.println("K Do not verify. Do not create AsmLines. Build Visitations from .class and .jar files. Build ParentTree from class_relations.");
    System.out.println("L Alter byte code to track character taint");
    System.out.println("M After verification, methods in visitation will be re-traversed to track the flow of tainted ints from certain\n");
    System.out.println("  android methods to certain dangerous methods.\n");
    System.out.println("N After verification, methods are re-traversed to track taint from public fields and public method parameters\n");
    System.out.println("  to non-public fields. Output is list of all tainted fields with call stack tracing taint origin");
    System.out.println("O Display various debug information lists associated with N: Start points, called methods(with list of\n");
    System.out.println("  methods of classes inheriting from each), trace of traversals.");
    System.out.println("P Display traversal information: Lists methods as traversed; Lists taint trace and stack for each source-to-sink taint trail");
    System.out.println("Q Do not display certain information: Timings, list of called methods not in Visitations...");
    System.out.println("T Do not read class_relations. Do not use inheritance to check class equivalence");
    System.out.println("S No output");
    // usage always ends the process with status 1, so it never returns to its caller.
    System.exit(1);
  } 
    
  /**
   * <code>main</code> the main method to run the verifier
   *
   * @param args a <code>String[]</code> the command line arguments
   */
  public static void main(String args[]) {
    // With no arguments, usage ends the process, and the return after it is never reached.
    if (args.length == 0) {
      usage("No Args specified");
      return;
    }

    try {
      // Only MsgException is caught. Other exceptions end the process through the default JVM
      // handler instead of reaching the exit call.
      parseArgs(args);
    }
    catch (MsgException ex) { 
      System.out.println(ex.getMessage());
      SUCCESS = false;
    }

    // The exit status is 0 only if no step cleared SUCCESS.
    System.exit(SUCCESS ? 0 : 1);
  }
}
