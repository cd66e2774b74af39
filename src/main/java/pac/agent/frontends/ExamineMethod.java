/*
 * Runs the verifier over one method and keeps the resulting VM, so that callers can query the
 * stack and local-variable types at each instruction. The method comes either as an ASM MethodNode
 * or as class bytes plus a method name and descriptor. verify() must run first and succeed before
 * any query. asmline_at_offset and instruction_count throw MsgException while vm is null, but
 * get_next_asmline and get_asmlines use vm without checking. The stack and locals queries find
 * their instruction through asmline_at_offset, which matches by node identity and uses the offset
 * only as a first guess. verify() resets the static VerifierClassNode.visitations each time, so
 * that verifier state is shared by all instances.
 */
package pac.agent.frontends;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.AsmOutput;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.TypeElem;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.agent.verifier.Visitations.VM;
import pac.org.objectweb.asm.tree.AbstractInsnNode;
import pac.org.objectweb.asm.tree.MethodNode;

public class ExamineMethod {
    
    /**
     * Set only by the byte-array constructor; null when a MethodNode was supplied.
     */
    final private String methodname;
    final private String descriptor;
    
    /**
     * Holds the VM that verify() found. It stays null until verify() has succeeded in locating the
     * method.
     */
    private Visitations.VM vm;
    final private byte[]  bytes;
    /**
     * A non-null value selects the MethodNode branch of verify().
     */
    final private MethodNode methodnode;
    private int verify_debug_level;
    final private String classname;
    

    /**
     * Leaves bytes, methodname and descriptor null, so verify() takes the MethodNode branch and
     * never compares names.
     */
    public ExamineMethod(String classname, MethodNode methodNode) {
        this.classname = classname;
        this.methodnode = methodNode;
        
        bytes = null;
        methodname = null;
        descriptor = null;
    }

    /**
     * The signature is stored as descriptor and later compared with MethodNode.desc, so it must be
     * in that descriptor form.
     */
    public ExamineMethod(byte[] bytes, String classname, String methodname, String signature) {
        this.classname = classname;
        
        methodnode = null;
        this.bytes = bytes;
        this.methodname = methodname;
        this.descriptor= signature;
        
    }

    /**
     * Read only by the MethodNode branch of verify(); the byte-array branch always uses debug
     * level 0.
     */
    public void set_verify_debug_level(int debug_level) {
        verify_debug_level = debug_level;
        
    }

    public void verify() throws MsgException {
        
        // Remains null if no VM qualifies, which triggers the exception at the end.
        VM found = null;
        
        //class relations are not used
        VerifierClassNode.turn_off_class_relations(); 
        
        // This branch verifies the supplied node directly and takes the first non-null VM across
        // all recorded class nodes, without checking its name or descriptor.
        if( methodnode != null ){
            //--------------------------------------------
            VerifierClassNode.visitations = null;
            VerifierClassNode myclassnode = new VerifierClassNode(classname);

            myclassnode.set_verify_debug_level(verify_debug_level);

            // Output goes to stdout here, while the byte-array branch buffers it.
            myclassnode.set_output_where(AsmOutput.OUTPUT_TO_STDOUT);
            
            myclassnode.verify_methodnode(methodnode);
            
              
            
             Visitations visitations = myclassnode.getVisitations();

            ArrayList<VerifierClassNode> myclassnodes = visitations.getMyClassNodes();

            //take the first non-null vm
            for(int i = 0;
                (found == null) && (i < myclassnodes.size() );
                i++ ){

                VerifierClassNode mcn = myclassnodes.get(i);

                Collection<VM> vmlist = visitations.get_VMs_of_classnode(mcn);

                Iterator<VM> it = vmlist.iterator();
                while( (found == null) && it.hasNext() ) {
                    VM vm = it.next();
                    
                    if( vm != null ) {
                        found = vm;
                    }
                } //end iterating over vm's

            }
            
            //---------------------------------------------
        } else {
            // The debug level is fixed at 0 and output is buffered, so errors reach the caller
            // only through getErrorMsg in the exception below.
            int debug_output_level = 0;
            int output_where = AsmOutput.OUTPUT_TO_BUFFER;

            VerifierClassNode.visitations = null;

            VerifierClassNode visitor;
            visitor =
                VerifierClassNode.verify(bytes,
                        //the method to verify
                        methodname,
                        //null verifyMethods, ok since methodname is passed explicitly
                        null, 
                        //methodIndex, not used since methodname is passed explicitly
                        -1, 
                        debug_output_level,
                        output_where);
            
            boolean success
                  = visitor.success();
            
            // Throwing here skips the assignment to vm, so vm keeps whatever an earlier call left
            // in it.
            if( !success ) {
                throw new MsgException( visitor.getErrorMsg() );
            }
            
            Visitations visitations = visitor.getVisitations();
            ArrayList<VerifierClassNode> myclassnodes = visitations.getMyClassNodes();
            for(int i = 0;
                (found == null) && (i < myclassnodes.size() );
                i++ ){
                VerifierClassNode myclassnode = myclassnodes.get(i);
                
                
               Collection<VM> vmlist = visitations.get_VMs_of_classnode(myclassnode);
                
                Iterator<VM> it = vmlist.iterator();
                while( (found == null) && it.hasNext() ) {
                    VM vm = it.next();
                    
                    MethodNode methnode = vm.get_methodnode();
                    
                    // Both name and descriptor must match, which tells overloads apart; the first
                    // matching VM wins.
                    if( methodname.equals(methnode.name) && descriptor.equals(methnode.desc) ){
                        found = vm;
                    }
                } //end iterating over vm's
            }
            
        }
        
        // vm is assigned before the null check, so a failed lookup leaves vm null and later
        // queries throw.
        vm = found;
        
        if( found == null ){
            // Takes the name and descriptor from whichever constructor supplied them.
            String method_name = methodnode == null? this.methodname: methodnode.name;
            String desc = methodnode == null? this.descriptor: methodnode.desc;
            throw new MsgException("Unable to find method:" + method_name + " " + desc +  " (Note: verify succeeded)");
        }
        
    }
    
    
    /**
     * Checks the line at index instruction_offset first and returns it if its abstractNode is the
     * very object insn. Otherwise it scans every line by identity. For example, offset 5 in a
     * 3-line method skips the direct lookup and still finds insn by the scan. It throws if insn is
     * in no line.
     */
    public AsmLine asmline_at_offset(AbstractInsnNode insn, int instruction_offset) throws MsgException
    {
        if( vm == null ) {
            throw new MsgException("Unable to access instruction at offset:" + instruction_offset +
                    "\neither verify() failed or you did call verify.");
        }
        
        
        Vector<AsmLine> asmlines = vm.get_asmlines();
        
        if( instruction_offset < 0 ) {
            throw new MsgException("asmline_at_offset called with negative instruction_offset");
        }
        
        AsmLine asmline = null;
        if( instruction_offset < asmlines.size() ) {
            asmline = asmlines.elementAt(instruction_offset);
        }
        
        AsmLine found = null;
        // Identity (==) is used, not equals, so insn must be the node object the verifier
        // recorded.
        if( (asmline != null) && (asmline.abstractNode == insn) ) {
            found = asmline;
        } else {
        
            //search all instructions
            for(AsmLine aline: asmlines ){
                if( aline.abstractNode == insn) {
                    found = aline;
                    break;
                }
            }
        }
        
        if( found == null ){
            throw new MsgException("asmline_at_offset: Unable to locate AsmLine at offset:" + instruction_offset);
        }
        
        return found;
        
    }
    
    /**
     * This count bounds the offsets that asmline_at_offset can resolve directly.
     */
    public int instruction_count() throws MsgException {
      if( vm == null )  {
          throw new MsgException("Unable to determine instruction count.\neither verify() failed or you did call verify.");
      }
      
      Vector<AsmLine> asmlines = vm.get_asmlines();  
      
      int size = asmlines.size();
      
      return size;
    }

    /**
     * Returns the line's stackSet reference itself.
     */
    public Vector<Vector<TypeElem>> stack_at_offset(AbstractInsnNode insn, int instruction_offset) throws MsgException {
        
        //get asmLine
       AsmLine asmline = asmline_at_offset(insn, instruction_offset);
       
       return asmline.stackSet;
    }
    
    /**
     * Reports the size of the merged locals, not of any single incoming frame.
     */
    public int local_vars_count_at_offset(AbstractInsnNode insn, int instruction_offset) throws MsgException {
        
       AsmLine asmline = asmline_at_offset(insn, instruction_offset);
        
        int size = asmline.getMergedLocalsSize();
        
            return size;  
        
    }

    /**
     * local_var_index is passed straight to getMergedLocVarElementAt without a range check here.
     */
    public Vector<TypeElem> local_vars_at_offset(AbstractInsnNode insn, int instruction_offset, int local_var_index) throws MsgException {
        
       AsmLine asmline = asmline_at_offset(insn, instruction_offset);
        
       Vector<TypeElem> loc_vars
            = asmline.getMergedLocVarElementAt(local_var_index);
        
       return loc_vars;
    }

    /**
     * Needs a successful verify() first, since vm is not checked. The lookup is handed to AsmLine
     * along with this method's line list.
     */
    public AsmLine get_next_asmline(AsmLine asmline) {
        
        Vector<AsmLine> asmlines_of_method = vm.get_asmlines();
        
        AsmLine next_asmline = asmline.get_next_asmline(asmlines_of_method);
        
        return next_asmline;
    }

    /**
     * Returns the VM's own vector, which is the same list that instruction offsets index.
     */
    public Vector<AsmLine> get_asmlines() {

        Vector<AsmLine> asmlines = vm.get_asmlines();

        return asmlines;
    }
    
}
