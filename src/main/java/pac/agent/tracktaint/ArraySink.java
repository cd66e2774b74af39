/*
 * Reads class files from one jar or from a list of jars and picks out classes whose fields or
 * method descriptors mention arrays with public or protected access. It verifies those classes
 * into the static store VerifierClassNode.visitations and runs taint tracking over that store. It
 * then prints how many classes have at least one array-sink method. main runs the steps in a fixed
 * order: build the jar list, AnalyseJarFiles, TrackStuff, then scan the store, because tracking
 * and the scan read what verification left there.
 */
package pac.agent.tracktaint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import pac.agent.verifier.AsmOutput;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.org.objectweb.asm.ClassReader;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.tree.ClassNode;
import pac.org.objectweb.asm.tree.FieldNode;
import pac.org.objectweb.asm.tree.MethodNode;

public class ArraySink {

	private static void Usage() {
		System.out.println("Usage: " + ArraySink.class.getCanonicalName() + " -v path/to/verifier_class.jdk file or -f path/to/a-jar-file.jar ");
	}
	/** returns true if it is a jar file, false for a list file, null on bad options */
	private static Boolean parseOptions(String[] args) {
		// main has already checked for exactly two arguments, so args[0] exists here.
		if(args[0].equalsIgnoreCase("-f") ) {
			return true;			
		} else if(args[0].equalsIgnoreCase("-v")){
			return false;
		} 
		
		Usage(); return null;		
	}
	
	public static void main(String [] argv) {		
		if( argv.length != 2 ) { 
			Usage(); 
			return;
		}
		
		Boolean opt = parseOptions(argv);
		if( opt == null ) return;
		
		ArrayList<String> jars;
		// With "-f", argv[1] is the jar itself; with "-v", argv[1] is a text file listing jar
		// paths.
		if( opt == true ) {
			jars = new ArrayList<String>();
			jars.add(argv[1]);
		}else
			jars = getJarFiles(argv[1]);
		
		int flags =  AsmOutput.SHOW_TRAVERSAL_ON_ERR | AsmOutput.TRACK_ANDROID_FIELDS;
		
   		long cls_cnt = AnalyseJarFiles(jars, flags, true);
   		// When no class entries were read, the stats line is printed with zeros and tracking is
   		// skipped.
   		if( cls_cnt == 0 ) {
   			messageStats(0, 0, 0, jars);
   			return;
   		}
   		
   		System.out.println("Class count: " + cls_cnt);
   		System.out.println("Array Class count: " + VerifierClassNode.visitations.getMyClassNodes().size()); // this includes classes with public arrays

   		TrackStuff(flags);
   		
   		
   		Visitations vs = VerifierClassNode.visitations; 
   		long array_sink_counter = 0; 
   		// The break below stops at the first sink method, so each class adds at most one to the
   		// counter.
   		for(VerifierClassNode classnode : vs.getMyClassNodes() ) {
   			Collection<Visitations.VM> vms = vs.get_VMs_of_classnode(classnode);
   			for(Visitations.VM vm : vms) {
   				if( vm.isArraySink() ) {
   					array_sink_counter++;
   					System.out.println("array-sink-class," + classnode.name);
   					break;
   				}
   			}   			
   		}
   		
   		messageStats(cls_cnt, VerifierClassNode.visitations.getMyClassNodes().size(), array_sink_counter, jars );   			
	}
	
	private static void messageStats(long cls_cnt, long array_cls_cnt, long array_sink_ctr, ArrayList<String> jars ){
		// message stats
		System.out.print("Class-count," + cls_cnt );
		System.out.print(",Array-Class-count," +  array_cls_cnt );
   		System.out.println(",Array-Sink-Class-count," + array_sink_ctr + ",Files," + jars);
	}	
	
	 /**
	  * Returns the number of ".class" entries seen across all jars, not just those with array
	  * members.
	  */
	 private static long AnalyseJarFiles(List<String> jarFiles, int flags, boolean opt){
		 int ctr=0;		
    	for( String jarFile : jarFiles ) { 
    		// Each jar is closed by try-with-resources; an IOException on one jar is printed and
    		// the loop moves on to the next.
    		try (final JarFile jar = new JarFile(jarFile)) {
				
				Enumeration<?> e = jar.entries();
				while (e.hasMoreElements()) {
					JarEntry entry = (JarEntry) e.nextElement();
					
					if( entry.getName().endsWith(".class") ) {						
						byte[] bytes = new byte[0];
						try {
							// The counter rises before the read, so an entry whose read throws
							// MsgException is still counted and then skipped.
							ctr++;
							bytes = VerifierClassNode.readFully(jar.getInputStream(entry), entry.getSize(), jarFile);							
						} catch (MsgException me) {
							me.printStackTrace();
							continue;
						}
						// Only classes that pass the array filter are verified, which keeps the
						// store limited to array classes.
						if( hasPublicArrays( bytes ) ) {
							final VerifierClassNode vcn = VerifierClassNode.verify(bytes, null, null, -1, flags ,AsmOutput.OUTPUT_TO_STDOUT);
							final String error = vcn.getErrorMsg();	
							if( error != null && error.length() > 0 )
								System.out.println(error);
							if( !vcn.success() ) {				
								System.err.println("Error while processing jar file " + jarFile + "\nclass: " + entry.getName() );
							}	
						}
					}
				}
				
    		} catch (IOException ie) { ie.printStackTrace(); } 
    	}
    	return ctr;
	 }
	 
	 public static boolean hasPublicArrays(final byte[] bcode) throws IOException {
		ClassReader cr = new ClassReader(bcode);
		ClassNode cnode = new ClassNode();		
		cr.accept(cnode, 0);
		return hasPublicArrays(cnode);		
	 }	 
	 
	private static boolean hasPublicArrays(ClassNode cnode) {		
		// A '[' in a field descriptor means an array type; in a method descriptor it matches any
		// array parameter or return type, e.g. "([I)V". Protected members count as well as public
		// ones.
		for(FieldNode fnode : (List<FieldNode>)cnode.fields ) {
			final int access = fnode.access;
			if( fnode.desc.contains("[") ) // is array
				if( (access & Opcodes.ACC_PUBLIC) > 0 ||
					(access & Opcodes.ACC_PROTECTED) > 0) 
					return true;
		}
		
		for(MethodNode mnode : (List<MethodNode>)cnode.methods ) {
			final int access = mnode.access;
			if( mnode.desc.contains("[") ) // is array
				if( (access & Opcodes.ACC_PUBLIC) > 0 ||
					(access & Opcodes.ACC_PROTECTED) > 0) 
					return true;
		}
		return false;
	}
	 
	public static void TrackStuff(int flags) {		
		Tracks tt = new Tracks();
		System.out.println("Starting track_taint");
		try {
			// A MsgException from tracking is printed, and the finish message still follows.
			tt.track_taint(VerifierClassNode.visitations, flags);			
		} catch (MsgException e) { e.printStackTrace(); }	
		
		System.out.println("Finished track stuff");
	}	
	
	private static ArrayList<String> getJarFiles(String input_file){
		ArrayList<String> jar_lines = readFile(input_file);
		
		Set<String> set = new TreeSet<String>();
		ArrayList<String> jarList = new ArrayList<String>();
		
		for( String line : jar_lines ){			
			int index = line.indexOf("#"); 
			// '#' starts a comment: index 0 skips the whole line, and a later '#' keeps only the
			// text before it, untrimmed, so "a.jar #x" gives "a.jar ".
			if( index > 0 || index == -1 ) {				
				final String token;
				String cls = "";
				if( index == -1)					
					token = line;
				else { 
					token = line.substring(0, index);
				}
				
				if( token.length() > 0 ) {					
					final File file = new File(token);		
					if( !file.exists() ) {						
						System.out.println("File does not exist: " + token);
						continue;
					}
					// The TreeSet catches exact duplicate paths, while jarList keeps the order in
					// the file.
					if( set.add(token) )
						jarList.add(token);
					else {
						System.out.println("Duplicate file: " + token);
						continue;
					}
				}				
			}
		}
		
		return jarList;		
	}	
	
	private static ArrayList<String> readFile(String filename) {		
		ArrayList<String> jars = new ArrayList<String>();
		
		// A missing or unreadable file is reported, and the lines read so far are returned, which
		// gives an empty list if nothing was read.
		try (BufferedReader input = new BufferedReader(new FileReader(filename))) {
		    String line = input.readLine();
		    while( line != null ) {
		    	jars.add(line);
		    	line = input.readLine();
		    }
		} catch (FileNotFoundException e) { e.printStackTrace(); } 
		  catch (IOException e) {e.printStackTrace(); }		
		return jars;
	}

}
