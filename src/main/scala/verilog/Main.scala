package verilog;

import  java.io.{Reader, FileReader, InputStreamReader, FileNotFoundException};

/** Main program for Verilog parser.
  * options:
  *    -a             dump abstract syntax tree
  *    -u             unparse abstract syntax tree
  *    -v             print version info
  *    -old           use the old parser
  *    -              read from stdin
  *    filename       read from filename
  *
  * Multiple options may be supplied.
  */
object Main {

    var dumpAST: Boolean = false;
    /**
     * Unparsing is on by default, so -u changes nothing; only -a adds output.
     */
    var unparseAST: Boolean = true;
    var printVersion = false;
    var useOldParser = false;

    /** Check command line options and return the reader specified by
      *  the options.
      */
    private def checkOptions(args: Array[String]) : Option[Reader] = {
      var reader : Reader = null;
      // Arguments are handled left to right; the fold's string is unused and only the side effects
      // matter.
      args.foldLeft("") { (prev,x) => x match {
          case "-a"   => dumpAST = true;
          case "-u"   => unparseAST = true;
          case "-v"   => printVersion = true;
          case "-old" => useOldParser = true;
          // "-" replaces any reader chosen earlier, even an opened file, which it closes.
          case "-"    => if(reader.isInstanceOf[FileReader]) reader.close; reader = new InputStreamReader(System.in);
          // Any other word, an unknown dash option included, is taken as a file name, but only
          // while no reader is set; later names are ignored.
          case x      => if(reader == null) {
              try {
                 reader = new FileReader(x);
              } catch {
                case e : FileNotFoundException => {
                    println(x+": No such file or directory");
                    // After a missing file the reader stays null, so a later name can still be
                    // tried.
                    reader = null
                }
              }
          }
        }
        "" 
      }
      if(reader == null) None else Some(reader);
    }

    def main(args: Array[String]) : Unit = {
        val reader = checkOptions(args);
        // The version is printed even when no input was opened.
        if(printVersion) Version.print;
        reader match {
          case Some(rd) =>
            if(useOldParser) {
              println("*** old parser ***");
              parse(rd);
            } else parse2(rd);
            rd.close;
          // Without a usable input nothing is parsed and nothing more is printed.
          case None =>
        }
    }

    /** Parse the input using the old combinator parser */
    def parse(reader : Reader) : Unit = {
       val parser = new VerilogParser;
       val parseResult = parser.parse(reader)
       if(parseResult.successful) {
            var ast : List[ASTs.AST] = parseResult.get;
            if(dumpAST) {
              val astPrinter = new ASTPrinter;
              println("ast: \n" + astPrinter.print(ast)); 
            }
            if(unparseAST) {
              val unparser = new Unparser;
              println("---\nunparse:"+unparser.unparse(ast));
            }
        } else println(parseResult);
    }

    /** Parse the input using the new parser  */
    def parse2(reader : Reader) : Unit = {
       val parser      = new NewVerilogParser;
       val parseResult = parser.parse(reader);
       parseResult match {
         // A parse error comes back as Left; only Right carries the AST to print.
         case Left(msg) => println(msg);   // parse error

         case Right(ast) =>
            if(dumpAST) {
              val astPrinter = new ASTPrinter;
              println("ast: \n" + astPrinter.print(ast)); 
            }
            if(unparseAST) {
              val unparser = new Unparser;
              println("---\nunparse:"+unparser.unparse(ast));
            }
       }
    }
}
