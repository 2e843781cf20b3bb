/*
 * Renders a Verilog AST as an indented, parenthesised S-expression string. The public print
 * overloads hand off to private pr overloads that choose by value type. Lists are joined with
 * newlines at the current column, options print their contents or "None", and each node becomes
 * "(Tag arg ...)". The column count n is passed down through every call. The NL and NL2 markers in
 * a node's argument list decide where line breaks fall and at which column the rest continues.
 */
package verilog

import ASTs._

class ASTPrinter {
  private def nl(n : Int) : String =
    "\n" + indent(n)
  private def indent(n : Int) : String =
    // Builds n spaces by recursion, so zero or a negative count yields an empty string and
    // indent(3) yields three spaces.
    if (n <= 0) "" else " " + indent(n - 1)

  /**
   * Marker objects matched only in the variadic pr, so they can never be confused with a string,
   * number or node argument.
   */
  private object NL
  private object NL2
  def print(ast : AST) : String = pr(0, ast)
  def print(ast : AST, n : Int) : String = pr(n, ast)
  /**
   * Resolves to the variadic pr with no arguments, so print("x") gives "(x)", while the
   * two-argument form returns the string unchanged.
   */
  def print(str : String) : String = pr(0, str)
  def print(str : String, n : Int) : String = str
  def print(list : List[Any]) : String = pr(0, list)
  def print(list : List[Any], n : Int) : String = pr(n, list)
  private def pr(n : Int, list : List[Any]) : String =
    // Puts nl(n) before every element but the first, so List("a", "b") at n = 2 gives "a\n  b"; an
    // element that prints empty still counts as first.
    list.foldLeft("") { case (res, x) =>
      val s1 = x match {
        case ast : AST => pr(n, ast)
        case s : String => s
        case l : List[_] => pr(n, l)
        case o : Option[_] => pr(n, o)
        // Elements of other types, such as an Int, print as "???".
        case _ => "???"
      }
      res + ((if (res == "") "" else nl(n)) + s1)
    }
  private def pr(n : Int, tag : String, args : Any*) : String = {
    // NL keeps the current column, NL2 goes back to two columns past the tag's opening paren
    def pr_rest(m1 : Int) = {
      // Threads the column m through the fold; once NL2 resets it to n + 2, every later argument
      // and NL uses that column.
      val s = args.foldLeft((m1, "")) { case ((m, res), a) =>
        val (m2, s2) =
          a match {
            case NL => (m,  nl(m))
            case NL2 => (n + 2,  nl(n + 2))
            case x : String => (m, " " + x)
            case x : Int => (m, " " + x)
            // Adds one to the column because of the space written before the nested node.
            case ast : AST => (m, " " + pr(m + 1, ast))
            // Adds two for the " (" so list elements line up just inside the bracket.
            case list  : List[_] => (m, " (" + pr(m + 2, list) + ")")
            case opt : Option[_] => (m, " " + pr(m + 1, opt))
            // Any other argument type falls back to its toString inside a "[???" marker instead of
            // failing.
            case _ => (m, " [??? " + a + "]")
          }
        (m2, res + s2)
      }._2
      // The closing paren comes after the last argument, so nested nodes close together on one
      // line, as in "...))".
      s ++ ")"
    }
    // The column just past the tag: for n = 0 and "Width" it is 6, so NL's newline and the
    // following space put the next argument at column 7, under the first one.
    val n1 = n + 1 + tag.size
    ("(" ++ tag) ++ pr_rest(n1)
  }
  private def pr(n : Int, obj : Option[Any]) : String =
    obj match {
      case Some(x) =>
        x match {
          case ast : AST => pr(n, ast)
          case l : List[_] => pr(n, l)
          // A string inside Some goes through the tag form, so Some("x") prints "(x)", and None
          // prints "(None)".
          case s : String => pr(n, s)
        }
      case None => pr(n, "None")
    }
  private def pr(n : Int, ast : AST) : String =
    // Each case passes its tag and fields; NL stacks fields at the current column, and NL2 before
    // bodies and statements pulls them back near the tag.
    ast match {
      case Note(msg) =>
        pr(n, "Note", msg)
      case NoteL(msg) =>
        pr(n, "NoteL", msg)
      case Define(name, const) =>
        pr(n, "Define", name, const)
      case ModuleDef(name, portlist, parameter, body) =>
        pr(n, "ModuleDef", name, NL, portlist, NL, parameter, NL2, body)
      case Width(high, low) =>
        pr(n, "Width", high, NL, low)
      case PortDecl(dir, names, width, regwire) =>
        pr(n, "PortDecl", dir, NL, names, NL, width, NL, regwire)
      case RegDecl(names, width) =>
        pr(n, "RegDecl", names, NL, width)
      case RegArrayDecl(name, size, width) =>
        pr(n, "RegArrayDecl", name, NL, size, NL, width)
      case ArrayRange(from, to) =>
        pr(n, "ArrayRange", from, NL, to)
      case ParamDecl(name, expr) =>
        pr(n, "ParamDecl", name, expr)
      case VarDecl(ty, name) =>
        pr(n, "VarDecl", ty, name)
      case NetDecl(names, width) =>
        pr(n, "NetDecl", names, NL, width)
      case Generate(stats) =>
        pr(n, "Generate", NL, stats)
      case ModuleInstance(name, params, instance, ports) =>
        pr(n, "ModuleInstance", name, NL, params, NL, instance, NL, ports)
      case Param(name1, value) =>
        pr(n, "Param", name1, value)
      case Port(name1, net) =>
        pr(n, "Port", name1, net)
      case Net(name, loc) =>
        pr(n, "Net", name, loc)
      case Bit(v, loc) =>
        pr(n, "Bit", v, loc)
      case Bits(v, loc1, loc2) =>
        pr(n, "Bits", v, NL, loc1, NL, loc2)
      case Assign(lhs, rhs) =>
        pr(n, "Assign", lhs, NL, rhs)
      case Block(name, stats) =>
        pr(n, "Block", name, NL2, stats)
      case Initial(stat) =>
        pr(n, "Initial", NL2, stat)
      case SystemTaskFun0(name) =>
        pr(n, "SystemTaskFun0", name)
      case SystemTaskFun(name, args) =>
        pr(n, "SystemTaskFun", name, NL, args)
      case DelayStat(expr, stat) =>
        pr(n, "DelayStat", expr, NL2, stat)
      case Always(sl, stat) =>
        pr(n, "Always", sl, NL2, stat)
      case At(ev) =>
        pr(n, "At", ev)
      case PosEdge(v) =>
        pr(n, "PosEdge", v)
      case NegEdge(v) =>
        pr(n, "NegEdge", v)
      case NBAssign(lhs, rhs) =>
        pr(n, "NBAssign", lhs, NL, rhs)
      case BAssign(lhs, rhs) =>
        pr(n, "BAssign", lhs, NL, rhs)
      case FunctionDef(name, width, ports, decls, stat) =>
        pr(n, "FunctionDef", name, NL, width, NL, ports, NL2, decls, NL2, stat)
      case IfStat(cond, stat1, stat2) =>
        pr(n, "IfStat", cond, NL2, stat1, NL2, stat2)
      case CaseStat(expr, body) =>
        pr(n, "CaseStat", expr, NL2, body)
      case Case(v, stat) =>
        pr(n, "Case", v, NL, stat)
      case Default(stat) =>
        pr(n, "Default", stat)
      case ForStat(expr1, expr2, expr3, body) =>
        pr(n, "ForStat", expr1, NL, expr2, NL, expr3, NL2, body)
      case AssignExpr(name, rhs) =>
        pr(n, "AssignExpr", name, NL, rhs)
      case CondExpr(cond, expr1, expr2) =>
        pr(n, "CondExpr", cond, NL, expr1, NL, expr2)
      case BinOp(op, operand1, operand2) =>
        pr(n, "BinOp", op, NL, operand1, NL, operand2)
      case UnaryOp(op, operand) =>
        pr(n, "UnaryOp", op, NL, operand)
      case ConcatExpr(exprs) =>
        pr(n, "ConcatExpr", exprs)
      case ConcatExpr2(n1, expr) =>
        pr(n, "ConcatExpr2", n1, NL, expr)
      case Var(name) =>
        pr(n, "Var", name)
      case Sym(name) =>
        pr(n, "Sym", name)
      case ARef(name, index) =>
        pr(n, "ARef", name, NL, index)
      case Funcall(name, arg) =>
        pr(n, "Funcall", name, NL, arg)
      case Lit(width, num, base) =>
        pr(n, "Lit", width, num, base)
      case IConst(v, s) =>
        // Only this field gets wrapped in double quotes; other string fields print bare.
        pr(n, "IConst", v, "\"" + s + "\"")
      case BinLit(v) =>
        pr(n, "BinLit", v)
      case HexLit(v) =>
        pr(n, "HexLit", v)
      case OctLit(v) =>
        pr(n, "OctLit", v)
      case DecLit(v) =>
        pr(n, "DecLit", v)
      case StrL(s) =>
        pr(n, "StrL", s)
      case ASTNil =>
        pr(n, "ASTNil")
      // Any node not listed renders as its toString inside "???[...]".
      case _ => "???[" + ast + "]"
    }
}
