package sfl

import scala.util.parsing.combinator.ImplicitConversions
import scala.util.parsing.combinator.syntactical._

/**
 * The SFL parser. This parser is responsible for parsing SFL programs and
 * for generating an AST.
 */
class NewSFLParser extends StandardTokenParsers with ImplicitConversions {
  
  import SFLASTs._
  
  def first_state_definition: Parser[AST] = {
    keyword("first_state") ~ identifier ~ keyword(";") ^^ {
      case _ ~ id ~ _ => FirstState(id)
    }
  }
  
  def state_action_definition_list: Parser[List[AST]] = {
    state_action_definition ~
    rep(state_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  }
  
  def state_action_definition: Parser[AST] = {
    keyword("state") ~ identifier ~ action ^^ {
      case _ ~ id ~ a => StateAction(id, a)
    }
  }
  
  def segment_action_definition_list: Parser[List[AST]] = {
    segment_action_definition ~
    rep(segment_action_definition) ^^ {
      case d ~ ds => d :: ds
    }
  }
  
  /**
   * Only first_state is mandatory. The optional sections must appear in this order, and each gives
   * None when absent rather than an empty list, because its list needs at least one entry.
   */
  def segment_action_definition: Parser[AST] = {
    keyword("segment") ~ identifier ~ "{" ~ opt(state_definition_list) ~ 
    first_state_definition ~ opt(common_action_definition) ~
    opt(state_action_definition_list) ~ "}" ^^ {
      case _ ~ id ~ _ ~ ss ~ fs ~ ca ~ sa ~ _ => SegmentAction(id, ss, fs, ca, sa)
    }
  }
  
  /**
   * Alternatives are tried in order, so single_action comes last and the keyword-led forms are
   * tried before it.
   */
  def action: Parser[AST] = {
    ( "par" ~ "{" ~ opt(action_list) ~ "}" ^^ {
        case _ ~ _ ~ as ~ _ => ParBlock(as)
      }
    | "alt" ~ alt_any_body ^^ {
        case _ ~ b => AltBlock(b)
      }
    | "any" ~ alt_any_body ^^ {
        case _ ~ b => AnyBlock(b)
      }
    | "if" ~ "(" ~ condition ~ ")" ~ action ^^ {
        case _ ~ _ ~ c ~ _ ~ a => IfBlock(c, a)
      }
    | single_action ^^ {
        case sa => sa
      }
    )
  }
  
  def action_list: Parser[List[AST]] = {
    action ~ rep(action) ^^ {
      case a ~ as => a :: as
    }
  }
  
  def alt_any_body: Parser[AST] = {
    "{" ~ conditional_action_list ~ opt(else_action) ~ "}" ^^ {
      case _ ~ cas ~ ea ~ _ => AltAnyBody(cas, ea)
    }
  }
  
  /**
   * At least one entry is required, so an alt or any body holding only an else branch fails to
   * parse.
   */
  def conditional_action_list: Parser[List[AST]] = {
    conditional_action ~ rep(conditional_action) ^^ {
      case a ~ as => a :: as
    }
  }
  
  def conditional_action: Parser[AST] = {
    condition ~ keyword(":") ~ action ^^ {
      case c ~ _ ~ a => ConditionalAction(c, a)
    }
  }
  
  def condition: Parser[AST] = {
    expression
  }
  
  def else_action: Parser[AST] = {
    keyword("else") ~ keyword(":") ~ action ^^ { 
      case _ ~ _ ~ a => ElseAction(a)
    }
  }
  
}
