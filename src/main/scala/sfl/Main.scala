/*
 * Preprocesses a file named by the first argument, or standard input, through line parsing,
 * comment erasure, includes and macro expansion, then joins the lines and parses them with
 * SFLParser. It prints the source, the AST and the unparsed text, or the failed parse result.
 */
package sfl

import java.io.FileReader
import java.io.InputStreamReader
import java.io.Reader

import SFLASTs._

object Main {
  def main(args : Array[String]) : Unit = {
    var reader = if(args.length > 0) {new FileReader(args(0))} else {new InputStreamReader(System.in)}
    parse(reader)
  }
  def parse(reader:Reader) {
   val parser = new SFLParser()

    var result1 = LineParser.parse(reader) 
    if (result1.successful) {
      val lines2 = CommentEraser.eraseComment(result1.get)
      
      val lines3 = Include.handleLines(lines2)
     
      val lines4 = Macro.handleLines(lines3)
      
      val source = LineParser.expandLines(lines4)
      println(source)
     
      var result5 = parser.parse(source)
      if(result5.successful){
        var ast = result5.get
        println("=== AST ===")
        println(SFLASTPrinter.print(ast))
        println("---")
       
        var unparseResult = new SFLUnparser().unparse(ast)
        println("=== Unparse ===")
        println(unparseResult)
        println("---")
      } else println("error: " + result5)
    } else println("error: " + result1)
  }
}
