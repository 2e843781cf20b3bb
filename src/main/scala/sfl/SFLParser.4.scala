package sfl

import scala.util.parsing.combinator.JavaTokenParsers

class SFLParser extends JavaTokenParsers {
  import sfl.SFLASTs._

  def control_terminal_parameter_definition: Parser[AST] =
    "instr_arg" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
      case _ ~ id ~ _ ~ ids ~ _ ~ _ => InstrArg(id, ids)
    } |
    "instr_arg" ~ identifier ~ "." ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
      // The dotted form is tried only after the plain form fails at the ".", and its qualifier and
      // name are kept together as a DotRef.
      case _ ~ id1 ~ _ ~ id2 ~ _ ~ ids ~ _ ~ _ => InstrArg(DotRef(id1, id2), ids)
    }

  def stage_and_task_parameter_definition_list: Parser[List[AST]] =
    // Needs at least one definition, so the list is never empty. A missing list shows up as None
    // from the surrounding opt.
    stage_and_task_parameter_definition ~ rep(stage_and_task_parameter_definition) ^^ {
      case d~ds =>
        d::ds
    }

  def stage_and_task_parameter_definition: Parser[AST] =
    "stage_name" ~ identifier ~ "{" ~ opt(task_parameter_definition_list) ~ "}" ^^ {
      case _ ~ id ~ _ ~ tps ~ _ =>
        StageDef(id, tps)
    }

  def task_parameter_definition_list: Parser[List[AST]] =
    task_parameter_definition ~ rep(task_parameter_definition) ^^ {
      case d~ds =>
        d::ds
    }

  def task_parameter_definition: Parser[AST] =
    "task" ~ identifier ~ "(" ~ opt(identifier_list) ~ ")" ~ ";" ^^ {
      case _ ~ id ~ _ ~ ids ~ _ ~ _ =>
        TaskDef(id, ids)
    }

  def common_action_definition: Parser[AST] =
    action

  def action_definition_list: Parser[List[AST]] =
    action_definition ~ rep(action_definition) ^^ {
      case d~ds =>
        d::ds
    }

  def action_definition: Parser[AST] =
    "instruct" ~ identifier ~ action ^^ {
      case _ ~ id ~ a => Instruct(id, None, a)
    } |
    "instruct" ~ identifier ~ "." ~ identifier ~ action ^^ {
      // The second identifier is stored as the name and the first as the optional qualifier,
      // unlike InstrArg, which wraps both in a DotRef.
      case _ ~ id1 ~ _ ~ id2 ~ a => Instruct(id2, Option(id1), a)
    }

  def stage_operation_definition_list: Parser[List[AST]] =
    stage_operation_definition ~ rep(stage_operation_definition) ^^ {
      case d~ds =>
        d::ds
    }

  /**
   * Every section inside the braces is optional, but the ones present must appear in this fixed
   * order, or parsing fails.
   */
  def stage_operation_definition: Parser[AST] =
    "stage" ~ identifier ~ "{" ~
      opt(state_definition_list) ~
      opt(segment_definition_list) ~
      opt(first_state_definition) ~
      opt(common_action_definition) ~
      opt(state_action_definition_list) ~
      opt(segment_action_definition_list) ~
      "}" ^^ {
      case _ ~ id ~ _ ~
        s1 ~
        s2 ~
        fs  ~
        ca  ~
        a1  ~
        a2 ~ _ =>
          Stage(id, s1, s2, fs, ca, a1, a2)
    }

  def state_definition_list: Parser[List[AST]] =
    state_definition ~ rep(state_definition) ^^ {
      case d~ds =>
        d::ds
    }

  def state_definition: Parser[AST] =
    "state_name" ~ identifier_list ~ ";" ^^ {
      case _ ~ ids ~ _=>
        StateDef(ids)
    }

  def segment_definition_list: Parser[List[AST]] =
    segment_definition ~ rep(segment_definition) ^^ {
      case d~ds =>
        d::ds
    }
}
