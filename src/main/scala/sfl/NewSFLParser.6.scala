package sfl

import util.parsing.combinator.syntactical._
import util.parsing.combinator.ImplicitConversions

import SFLASTs._

/**
 * Every keyword and delimiter used here, such as ":=", "goto" or "[", must be listed in the
 * lexical reserved or delimiter sets, or the lexer never emits it as a token.
 */
class NewSFLParser extends StandardTokenParsers with ImplicitConversions {

  /**
   * Alternatives are tried in order and a failed one backtracks, so "a.b = e;" fails the
   * plain-assignment branch at "." and falls through. Omitted call, generate or relay arguments
   * give None, not an empty list.
   */
  def single_action : Parser[AST] =
    (identifier ~ "=" ~ expression ~ ";" ^^ 
        { case (id : AST) ~ _ ~ e ~ _ => Move(id, e) }
    | identifier ~ "." ~ identifier ~ "=" ~ expression ~ ";" ^^ 
        { case (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ e ~ _ => Move(DotRef(id1, id2), e) }
    | identifier ~ ":=" ~ expression ~ ";" ^^ 
        { case (id : AST) ~ _ ~ e ~ _ => WriteToReg(id, e) }
    | (identifier ~ "[" ~ expression ~ "]" ~ ":=" ~ expression ~ ";" ^^ 
        { case (id : AST) ~ _ ~ e1 ~ _ ~ _ ~ e2 ~ _ => WriteToMem(id, e1, e2) })
    | ("goto" ~ identifier ~ ";" 
         ^^ { case _ ~ (id : AST) ~ _ => Goto(id) })
    // id2 represents the argument
    | ("call" ~ identifier ~ "(" ~ opt(identifier) ~ ")" ~ ";" 
         ^^ { case _ ~ (id : AST) ~ _ ~ (id2 : Option[AST]) ~ _ ~ _ => SegmentCall(id, id2) })
    | "return" ~ ";"
         ^^ { case _ ~ _ => Return() }
    | ("generate" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case _ ~ (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => Generate(id1, id2, es) })
    | ("relay" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case _ ~ (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => Relay(id1, id2, es) })
    | "finish" ~ ";"
        ^^ { case _ ~ _ => Finish() }
    | identifier ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case (id : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => InvokeStat(id, es) }
    | ((identifier ~ "." ~ identifier) ~ "(" ~ opt(expression_list) ~ ")" ~ ";" 
        ^^ { case (id1 : AST) ~ _ ~ (id2 : AST) ~ _ ~ (es : Option[List[AST]]) ~ _ ~ _ => InvokeStat(DotRef(id1, id2), es) })
    | ";"
        ^^ { _ => EmptyStat() }
    )
   
  
}
