/**
 * Verilog language tokens
 */

package verilog;

import scala.util.parsing.combinator.lexical._
import scala.util.parsing.combinator.token._

import scala.util.parsing.input.StreamReader;
import java.io.InputStreamReader

/**
 * Each token keeps its source text as chars; the three case classes differ only by type, so a
 * parser can match on the kind of token.
 */
trait VTokens extends Tokens {
    abstract class VToken(s:String) extends Token { def chars:String = s }
    case class VIdent(s:String) extends VToken(s)
    case class VKeyword(s:String) extends VToken(s)
    case class VOp(s:String) extends VToken(s)
}

object VerilogLexical extends StdLexical {

    import scala.annotation.tailrec

    // StdLexical tries delimiters longest first, so "<<<" is read before "<<" and "<".
    delimiters ++= Set( ";" , "," , "(" , ")" , "=" , "#" , "[" , "]" , ":" , "." , "=" , "<=" , "@" , "*" , "?" , "{" , "}" , "|" , "||" , "&" , "&&" , "^" , "^~" , "==" , "!=" , "<=" , "<" , "<=" , ">" , ">=" , "<<" , ">>" , "<<<" , ">>>" , "+" , "-" , "/" , "%" , "**" , "!" , "~" , "'")

    // A name in this set comes back as a Keyword token instead of an Identifier.
    reserved ++= Set( "module" , "endmodule" , "parameter" , "input" , "output" , "inout" , "reg" , "wire", "integer", "genvar", "generate", "endgenerate" , "assign" , "function" , "endfunction" , "initial" , "always" , "repeat" , "posedge" , "negedge"  , "begin" , "end", "or", "if", "else", "case", "endcase", "default", "for")

   def main(args:Array[String]) {
      @tailrec
      def loop(s:Scanner, token:Seq[Token]):Seq[Token] = 
         if( s.atEnd ) token
         else loop(s.rest, token :+ s.first) 

      // Lexes all of standard input and prints one token per line.
      val reader = StreamReader(new InputStreamReader(System.in))
      val result = loop( new Scanner(reader), Vector())
      result.foreach( (elem)=> println(elem) ) 
   }

}
