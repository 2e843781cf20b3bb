package sfl

import scala.util.parsing.combinator.JavaTokenParsers

/**
 * JavaTokenParsers skips whitespace before each literal and regex.
 */
class SFLParser extends JavaTokenParsers {

  import SFLASTs._

  ////////////////
  // segment_definition ::= "segment_name" identifier_list ";" ;
  def segment_definition: Parser[AST] =
    "segment_name" ~ identifier_list ~ ";" ^^ {
      case _ ~ ids ~ _ => SegmentDef(ids) }

  ////////////////
  // first_state_definition ::= "first_state" identifier ";" ;
  def first_state_definition: Parser[AST] =
    "first_state" ~ identifier ~ ";" ^^ {
      case _ ~ id ~ _ => FirstState(id) }

  ////
  // state_action_definition_list ::= state_action_definition | state_action_definition state_action_definition_list
  // state_action_definition ::= "state" identifier action ;
  def state_action_definition_list: Parser[List[AST]] =
    // This needs at least one definition, so empty input fails here. Optional lists are wrapped in
    // opt by the caller.
    state_action_definition ~ rep(state_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  /**
   * No ";" follows the action, so the action itself must end the definition.
   */
  def state_action_definition: Parser[AST] =
    "state" ~ identifier ~ action ^^ {
      case _ ~ id ~ a => StateAction(id, a) }

  ////////////////
  // segment_action_definition_list ::= segment_action_definition | segment_action_definition segment_action_definition_list
  // segment_action_definition ::= "segment" identifier "{" [state_definition_list] first_state_definition
  //   [common_action_definition] [state_action_definition_list] "}" ;
  def segment_action_definition_list: Parser[List[AST]] =
    segment_action_definition ~ rep(segment_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  def segment_action_definition: Parser[AST] =
    "segment" ~ identifier ~ "{" ~ opt(state_definition_list) ~
      first_state_definition ~ opt(common_action_definition) ~ opt(state_action_definition_list) ~ "}" ^^ {
      // The first-state clause is the only required part of a segment body. The state list, common
      // action and state actions arrive as Option values and may each be absent. Their order
      // inside the braces is fixed.
      case _ ~ id ~ _ ~ ss ~ fs ~ ca ~ sa ~ _ => SegmentAction(id, ss, fs, ca, sa) }

    ////////////////
  // action ::= "par" "{" [action_list] "}"
  //   | "alt" alt_any_body
  //   | "any" alt_any_body
  //   | "if" "(" condition ")" action
  //   | single_action
  // action_list ::= action | action action_list

  def action: Parser[AST] =
    ("par" ~ "{" ~ opt(action_list) ~ "}") ^^ { case _ ~ _ ~ as ~ _ => ParBlock(as) } |
      ("alt" ~ alt_any_body) ^^ { case _ ~ b => AltBlock(b) } |
      ("any" ~ alt_any_body) ^^ { case _ ~ b => AnyBlock(b) } |
      ("if" ~ "(" ~ condition ~ ")" ~ action) ^^ { case _ ~ _ ~ c ~ _ ~ a => IfBlock(c, a) } |
      single_action ^^ { case a => a }

  def action_list: Parser[List[AST]] =
    action ~ rep(action) ^^ {
      case a ~ as => a :: as
    }

  /**
   * At least one conditional branch is required. The else branch is optional and must come after
   * every conditional branch.
   */
  def alt_any_body: Parser[AST] =
    ("{" ~ conditional_action_list ~ opt(else_action) ~"}") ^^ {
      case _ ~ cas ~ ea ~ _ => AltAnyBody(cas, ea) }

  def conditional_action_list: Parser[List[AST]] = conditional_action ~ rep(conditional_action) ^^ { case a ~ as => a :: as }
  def conditional_action: Parser[AST] = condition ~ ":" ~ action ^^ { case c ~ _ ~ a => ConditionalAction(c, a) }
  def condition: Parser[AST] = expression
  def else_action: Parser[AST] = "else" ~ ":" ~ action ^^ { case _ ~ _ ~ a => ElseAction(a) }

}
