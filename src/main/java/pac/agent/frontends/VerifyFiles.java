/*
 * Walks directories and jar files and runs VerifierClassNode.verify on each .class file found,
 * reporting results in two styles. The _continue methods keep going after a failure, print the
 * errors, and return 1 if any class failed, otherwise 0. The other pair stops at the first failure
 * by throwing MsgException with the count of classes verified so far; otherwise they return the
 * number of classes checked. Both directory walkers recurse into subdirectories and pass any .jar
 * they meet to the jar method of the same style. That method reads each entry's bytes fully before
 * verifying them.
 */
package pac.agent.frontends;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import pac.agent.verifier.AsmOutput;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.VerifierClassNode;

public class VerifyFiles {
    
      /**
       * An IOException while opening or reading the jar is printed and leaves the return value as
       * it was.
       */
      public static int visit_all_classes_of_jar_continue(File file, int debug_output_level) {
        
        int retval = 0;

           /*
         *  returns 1      :if any class of the jar fails verification
         *  otherwise, returns 0, everything passes
         */
          
        String filepath = file.getPath();
        try (JarInputStream jis
                    = new JarInputStream(new FileInputStream(filepath))) {

            // Entries are read one after another from the stream; each read() below returns -1 at
            // the end of the current entry.
            JarEntry jarentry = jis.getNextJarEntry();


            while (jarentry != null) {

                if (jarentry != null) {

                    //process the contents
                    String name = jarentry.getName();

                    // Only names ending in .class are verified; other entries, including nested
                    // jars, are skipped.
                    if (name.endsWith(".class")) {

                        // The buffer grows by copying at each read. If the reads return 4096, 4096
                        // and 1808 bytes, the array goes through lengths 4096, 8192 and then
                        // 10000.
                        byte[] result_buff = new byte[0];
                        byte[] buff = new byte[4096];
                        int numread = 0;
                        while ((numread = jis.read(buff)) != -1) {
                            byte[] tmp_buff = new byte[result_buff.length + numread];
                            System.arraycopy(result_buff, 0, tmp_buff, 0, result_buff.length);
                            System.arraycopy(buff, 0, tmp_buff, result_buff.length, numread);
                            result_buff = tmp_buff;
                        }
                        
                        // A null method name and list with index -1 verify every method of the
                        // class.
                        VerifierClassNode visitor
                                = VerifierClassNode.verify(result_buff, null, null, -1, debug_output_level,
                                                            AsmOutput.OUTPUT_TO_STDOUT);

                         String msg = visitor.getErrorMsg();
                         
                         if( (msg != null) && (msg.length() > 0) ) {
                             // Error text is printed only when QUIET in debug_output_level
                             // is set. Failure is still detected below through success().
                             if( (debug_output_level & AsmOutput.QUIET) > 0 ) {
                               // The message is handed to AsmOutput.SystemOutPrintln and is also
                               // printed directly.
                               AsmOutput.SystemOutPrintln(msg,debug_output_level);
                               System.out.println(msg);
                             }
                         }
                         
                       boolean success
                                = visitor.success();

                        // Only marks the failure; the loop goes on to the next entry.
                        if (!success) {
                            //mark pass as failed, but don't stop
                          System.out.println("ERROR above occurred in jar file:" + file.getPath()+ "\n");
                            
                          //indicate a failure
                          retval = 1;
                        }

                        
                    }
                }


                jarentry = jis.getNextJarEntry();
            }

        } catch (IOException ex) {
            System.out.println("ERROR processing jar file:" + file.getPath() + "\n" + ex.toString());
        }
        
        return retval;
      }

      /**
       * Threads retval through the recursion; it is only ever set to 1, so a single failure
       * anywhere sticks. A dirPath that is not a directory returns retval unchanged.
       */
      public static int recursiveCheckAllClassFilesInDir_continue( File dirPath, int retval, int debug_output_level) {
        
          /**
           * returns 0 if no error else 1
           */
          
        if( dirPath.isDirectory() ) {

            AsmOutput.SystemOutPrintln("DOING DIRECTORY: " + dirPath.getPath(), debug_output_level);

            File [] files = dirPath.listFiles();

            for(int i = 0; i < files.length; i++ ){

                File file = files[i];

                if( file.isDirectory() ) {

                     // The subdirectory call starts from the current retval, so an earlier failure
                     // carries through.
                     retval = recursiveCheckAllClassFilesInDir_continue( file, retval,debug_output_level);
                }  else {
                    //process the file if it ends with .class
                    String name = file.getName();

                    try {
                    if( name.endsWith(".class") ) {

                        byte[] bytes
                              = VerifierClassNode.classFileToByteArray(file);


                        VerifierClassNode visitor
                                = VerifierClassNode.verify(bytes, null, null,-1,
                                         debug_output_level,  AsmOutput.OUTPUT_TO_STDOUT);


                       boolean success
                                = visitor.success();

                       if( !success ) {

                            // The message is empty because the verifier has already written its
                            // output to stdout; the catch below records the failure and names the
                            // class.
                            throw new MsgException("");
                       }   
                    } //end if ( endswith(.class)   ) {


                    else if( name.endsWith(".jar")  ) {
                      File jardir = file;

                       //this method does not throw exception, instead
                       //it indicates a failure by returning 1, otherwise 0
                      if( visit_all_classes_of_jar_continue(jardir, debug_output_level) == 1 ) {
                          retval = 1;
                      }



                    }
                    } catch(MsgException ex) {
                        // Sets the result to 1 and continues with the next file.
                        retval = 1;
                        System.out.println("ERROR verifying class:" + name + "\n" + ex.getMessage());
                    }


                }


            } //end iterating of dirpath's files


          }
        
         return retval;
      }
      
      /**
       * class_count accumulates across the recursion. For example, a call with 0 on a directory
       * holding a.class, b.class and sub/c.class returns 3 if all pass. The first failure throws,
       * and files after it are not visited.
       */
      public static int recursiveCheckAllClassFilesInDir( File dirPath, int class_count, int debug_output_level) throws MsgException {
        
          if( dirPath.isDirectory() ) {
              
              AsmOutput.SystemOutPrintln("DOING DIRECTORY: " + dirPath.getPath(), debug_output_level);
              
              File [] files = dirPath.listFiles();
              
              for(int i = 0; i < files.length; i++ ){
                  
                  File file = files[i];
                  
                  if( file.isDirectory() ) {
                      
                     class_count = recursiveCheckAllClassFilesInDir( file, class_count, debug_output_level);
                  }  else {
                      //process the file if it ends with .class
                      String name = file.getName();
                      
                      if( name.endsWith(".class") ) {
                          
                          try {
                              
                          byte[] bytes
                                = VerifierClassNode.classFileToByteArray(file);
                          
                          VerifierClassNode visitor
                                  = VerifierClassNode.verify(bytes,null, null,-1, 
                                          debug_output_level,AsmOutput.OUTPUT_TO_STDOUT);
                        
                          
                          // Unlike the jar methods, this prints any message without testing QUIET.
                          String msg = visitor.getErrorMsg();
                          
                          if( (msg != null) && (msg.length() > 0) ) {
                              AsmOutput.SystemOutPrintln(msg,debug_output_level);
                          }
                          
                          boolean success
                                  = visitor.success();
                          
                          if( !success ) {
                              
                              throw new MsgException("error detected");
                          }
                          
                          class_count++;
                          } catch(MsgException ex) {
                             // class_count here excludes the failing file, since the increment is
                             // skipped.
                             throw new MsgException("ERROR while verifying classes in directory:" + file.getParent() + "\n" +
                                                    "Processed " + class_count + " .class files" + "\n" + 
                                                    "Error occurred on the last file processed:" + file.getPath()  + "\n" + ex.getMessage());
                          }
                      } 
                      else if( name.endsWith(".jar")  ) {
                          
                          try {
                              
                             // Jar exceptions pass up unchanged, so their text gives the jar's own
                             // count, not the directory's total.
                             class_count += visit_all_classes_of_jar( file, debug_output_level);
                              
                          } catch(MsgException ex) {
                              throw ex;
                          }
                      }
                      
                     
                  }
                  
                  
              } //end iterating of dirpath's files
              
              
          } 
          
         return class_count;
      }

      /**
       * Returns the number of .class entries that passed verification. The first failure, or any
       * IOException, throws with the count reached so far.
       */
      public static int visit_all_classes_of_jar(File file, int debug_output_level) throws MsgException {
    
          //opens up the jar file and verifies all .class files in jar
          int class_count = 0;
        String filepath = file.getPath();
        try (JarInputStream jis 
                    = new JarInputStream( new FileInputStream(filepath) )) {
            
          JarEntry jarentry = jis.getNextJarEntry();
          
          
          while( jarentry != null ) {
              
              if( jarentry != null ) {
                  
                  //process the contents
                  String name = jarentry.getName();
                 
                  if( name.endsWith(".class") ){
                      
                      // The same growing-buffer read as in the continuing variant collects the
                      // whole entry.
                      byte[] result_buff = new byte[0];
                      byte[] buff = new byte[4096];
                      int numread = 0;
                      while((numread = jis.read(buff)) != -1){
                          byte[] tmp_buff = new byte[result_buff.length + numread];
                          System.arraycopy(result_buff, 0, tmp_buff, 0, result_buff.length);
                          System.arraycopy(buff, 0, tmp_buff, result_buff.length, numread);
                          result_buff = tmp_buff;
                      }
                      
                          VerifierClassNode visitor 
                            = VerifierClassNode.verify(result_buff,null,null,-1,debug_output_level
                                                        ,AsmOutput.OUTPUT_TO_STDOUT);
                          
                          String msg = visitor.getErrorMsg();
                          
                          if( (msg != null) && (msg.length() > 0) ) {
                             // The message is printed only when QUIET in debug_output_level
                             // is set. success() alone decides whether to throw.
                             if( (debug_output_level & AsmOutput.QUIET) > 0 ) {
                                 System.out.println(msg);
                             }
                          }
                          
                          boolean success
                                = visitor.success();
                          
                          // Entries after the failing one are never read.
                          if( !success ) {
                              throw new MsgException("Error while processing jar file " + file.getPath() + "\n" + 
                                                "Error occured after successfully processing " + class_count + " classes.");
                          }
                          
                          
                          class_count++;
                          
                          
                  }
              }
              
              
           jarentry = jis.getNextJarEntry();
          }
          
        } catch (IOException ex) {
           // The IOException is turned into a MsgException that keeps its message and the count of
           // classes verified so far.
           throw  new MsgException("Error while processing jar file " + file.getPath() + "\n" + 
                                   "Error occured after successfully processing " + class_count + " classes.\n" + 
                                   ex.getMessage());
        }
        
        return class_count;
      }

}
