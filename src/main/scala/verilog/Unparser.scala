/*
 * Renders a Verilog syntax tree from verilog.ASTs back into source text by recursive pattern
 * matching. The one-argument unparse handles declarations, statements and leaf expressions, and
 * the two-argument form handles binary, unary and conditional operators, adding only the
 * parentheses precedence demands; each form calls the other for subtrees. Layout comes from one
 * mutable indent level shared by all calls. inc and dec return empty strings so they can sit
 * inside concatenations, and because Scala evaluates these left to right, a dec placed before nl()
 * puts the closing keyword back at the outer depth.
 */
package verilog

import verilog.ASTs._

class Unparser {
  /**
   * Current nesting depth; it is never reset, so it carries over between calls on the same
   * instance and returns to its starting value only when every inc is matched by a dec.
   */
  private var indent_level:Int = 0;
  private def nl():String = "\n" + indent(indent_level)
  /**
   * Adjusts the level by n before building the newline, so the returned line break is already at
   * the new depth.
   */
  private def nl(n:Int):String = {indent_level += n; "\n" + indent(indent_level)}
  private def inc():String = {indent_level += 1; ""}
  private def dec():String = {indent_level -= 1; ""}

  private def indent(n:Int):String = {
    // Two spaces per level; a zero or negative level yields no indentation.
    if (n <= 0) "" else "  " + indent(n-1)
  }

  private val opGroups = Array(
    Set("or", ","),
    Set("||"),
    Set("&&"),
    Set("|"),
    Set("^", "~^"),
    Set("&"),
    Set("==", "!=", "===", "!=="),
    Set("<", "<=", ">", ">="),
    Set("<<", ">>", ">>>", "<<<"),
    Set("+", "-"),
    Set("*", "/", "%"),
    Set("**")
  )

  private val condPrecedence = 1

  private val precedenceBase = condPrecedence + 1

  // operator -> precedence; later groups bind tighter
  private val precedence: Map[String, Int] = {
    // Each operator gets its group index plus precedenceBase, so "or" and "," get 2, "+" and "-"
    // get 11, "*" gets 12 and "**" gets 13, all above condPrecedence.
    val assocs = for { i <- 0 until opGroups.length
             op <- opGroups(i) } yield (op -> (i + precedenceBase))
    (Map[String, Int]() ++ assocs)
  }

  /**
   * 14, one above "**", so any binary or conditional operand of a unary operator is parenthesised.
   */
  private val unaryPrecedence = opGroups.length + precedenceBase

  /**
   * Parenthesises only when the operator binds looser than the context requires; body is by-name
   * and is evaluated once in either branch.
   */
  private def paren(opPrec:Int, prec:Int)(body : => String):String = {
    if (opPrec < prec) "(" + body + ")"
    else body
  }

  def unparseList(l : List[AST], sep:String):String = {
    l.foldLeft("")((res, x) => {
      // A separator and a space are added only when the text so far is non-empty, so leading
      // elements that print as empty strings get no separator.
      res + (if (res == "") "" else (sep + " ")) + unparse(x)
                 })
  }

  def unparse(l : List[AST]):String = {
    l.foldLeft("")((res, x) => {
      // Elements are joined by a newline at the current indent, with nothing before the first or
      // after the last.
      res + (if (res == "") "" else nl()) + unparse(x)
                 })
  }

  private def unparseParamList(l : List[AST], sep:String):String = {
    l.foldLeft("")((res, x) => {
      res + (if (res == "") "" else (sep + " ")) + (x match {
        case x:ParamDecl => unparseParamDecl(x)
        case _ => "???"
      })})
  }

  private def unparseParamDecl(ast:AST):String = ast match {
    case ParamDecl(n, e) =>
      "parameter " + n + " = " + unparse(e)
    case _ => "???"
  }

  def unparsePortList(l : List[AST], sep:String):String = {
    l.foldLeft("")((res, x) => {
      res + (if (res == "") "" else (sep + " ")) + (x match {
        // A bare Var prints as just its name, allowing a port list of names only.
        case x:Var => unparse(x)
        case x:PortDecl => unparsePortDecl(x)
        case _ => "???"
      })})
  }

  private def unparsePortDecl(ast:AST):String = ast match {
    case PortDecl(dir, ns, w1, rw) => {
      val width = w1 match {case Some(w) => unparse(w) + " "
                            case None => ""}
      val regwire = rw match {case Some(x) => x + " " 
                              case None => ""}
      // Printed without the trailing semicolon that the PortDecl case in unparse adds.
      dir + " " + regwire + width + ns.mkString(", ")
    }
    case _ => "???"
  }

  def unparse(ast:AST,prec:Int):String = ast match {
    // binary operator
    case BinOp(op, l, r) => {
      // Map apply throws NoSuchElementException for an operator string missing from opGroups.
      val opPrec = precedence(op)
      paren(opPrec, prec) {
        // The right operand needs one level more, giving left associativity: for a - (b - c), "-"
        // is 11, the inner "-" is printed at 12 and gets parentheses, while (a - b) - c prints
        // bare, and so does a - b * c since "*" is 12.
        unparse(l, opPrec) + " " + op + " " + unparse(r, opPrec + 1)
      }
    }

    // unary operator
    case UnaryOp(op, e) =>
      // The unary itself is never parenthesised; its operand is at 14, so -(a + b) keeps its
      // parentheses.
      op + unparse(e, unaryPrecedence)

    // conditional expression
    case CondExpr(c, e1, e2) => {
      val opPrec = condPrecedence
      paren(opPrec, prec) {
        // Branches are printed at level 0 and never parenthesised; a conditional as the condition
        // is. The whole conditional is parenthesised inside any binary or unary operand.
        unparse(c, opPrec + 1) + " ? " + unparse(e1, 0) + " : " + unparse(e2, 0)
      }
    }
    
    case _ =>
      // Non-operator nodes ignore prec and print as they do at top level.
      unparse(ast)
  }

  def unparse(ast:AST):String = ast match {
    // Note
    case Note(msg) =>
      "/* " + msg + " */"

    case NoteL(msg) =>
      "/*" + nl() + 
      msg.map((m) => " * " + m + nl()).mkString("") + 
      " */"

    // `define
    case Define(n, c) => 
      "`define " + n + " " + unparse(c)

    case ModuleDef(n, port, param, b) => {
      // The leading newline separates consecutive modules.
      val head0 = nl() + "module " + n
      val s1 = param match {
        case Some(ps) =>
          " #(" + unparseParamList(ps, ",") + ")"
        case None => ""
      }
      val s2 = port match {
        case Some(ps) =>
          "(" + unparsePortList(ps, ",") + ");"
        case None => ";"
      }
      val head = head0 + s1 + s2
      // Raised before the items so each item starts on a line one level deeper; the dec in the
      // next statement runs before its nl(), so endmodule returns to the outer depth.
      inc
      val items = b.foldLeft("")((res, x) => {res + nl() + unparse(x)})
      val body = items + dec + nl() + "endmodule"
      head + body
    }

    case Width(h, l) => {
      "[" + unparse(h) + ":" + unparse(l) + "]"
    }

    case PortDecl(dir, ns, w1, rw) => {
      val width = w1 match {case Some(w) => unparse(w) + " "
                            case None => ""}
      val regwire = rw match {case Some(x) => x + " "
                              case None => ""}
      dir + " " + regwire + width + ns.mkString(", ") + ";"
    }

    case NetDecl(ns, w1) => {
      val width = w1 match {case Some(w) => unparse(w) + " "
                            case None => ""}
      "wire " + width + ns.mkString(", ") + ";"
    }

    case RegDecl(ns, w1) => {
      val width = w1 match {case Some(w) => unparse(w) + " "
                            case None => ""}
      "reg " + width + ns.mkString(", ") + ";"
    }

    case RegArrayDecl(n, s, w1) => {
      val width = w1 match {case Some(w) => unparse(w) + " "
                            case None => ""}
      "reg " + width + n + unparse(s) + ";"
    }

    case ArrayRange(f, t) => {
      "[" + unparse(f) + ":" + unparse(t) + "]"
    }

    case ParamDecl(n, e) =>
      "parameter " + n + " = " + unparse(e) + ";"

    case VarDecl(t, n) =>
      t + " " + n + ";"

    case Generate(ss) => {
      // The trailing space after generate comes before the newline.
      val head = "generate " + inc + nl()
      val body = unparse(ss) + dec + nl()
      val tail = "endgenerate"
      head + body + tail
    }

    case ModuleInstance(n, params, i, ps) =>
      n + " " + (params match {
        case Some(p) => "#(" + unparseList(p,",") + ") "
        case None => "" }) +
      i + "(" + unparseList(ps, ",") + ");"

    case Param(n, p) =>
      "." + n + "(" + unparse(p) + ")"
      
    case Port(n, p) =>
      "." + n + "(" + unparse(p) + ")"

    case FunctionDef(n, w, ps, ds, s) => {
      val head = "function " + unparse(w) + " " + n + ";"
      // Ports start on a new, deeper line; decls are appended right after them with no newline of
      // their own.
      val ports = inc + nl() + unparse(ps);
      val decls = unparse(ds);
      val body = nl() + unparse(s) + dec + nl() + "endfunction"
      head + ports + decls + body
    }

    case NBAssign(l, r) =>
      unparse(l) + " <= " + unparse(r) + ";"

    case BAssign(l, r) =>
      unparse(l) + " = " + unparse(r) + ";"

    case Block(n, ss) => {
      val s1 = n match {
        case Some(name) => "begin: " + name
        case None => "begin"
      }
      // The statements in ss are indented one level, and end is printed back at the outer depth.
      val s1a:String = s1 + inc + nl()
      val s2:String = unparse(ss) + dec + nl() + "end"
      s1a + s2
    }

    case Initial(s) =>
      "initial " + unparse(s)

    case SystemTaskFun0(n) =>
      n + ";"
      
    case SystemTaskFun(n, args) => {
      val as = for(a <- args) yield unparse(a)
      n + "(" + as.mkString(", ") + ");"
    }

    case DelayStat(e, s) => {
      // 100 exceeds every operator precedence, so any operator expression after # is
      // parenthesised, as in #(d + 1), while names and literals print bare.
      val head = "#" + unparse(e, 100)
      val s1 = s match {
        // ASTNil stands for no statement, giving a bare delay such as "#10;".
        case ASTNil => ";"
        case _ => " " + unparse(s)
      }
      head + s1
    }

    case Always(ec, s) => {
      val s1 = ec match {
        case Some(x) => unparse(x)
        case None => ""
      }
      // With no event control this prints "always " with a trailing space; the statement goes on
      // the next, deeper line.
      val s1a = "always " + s1 + inc
      val s2 = nl() + unparse(s) + dec
      s1a + s2
    }

    case At(e) =>
      e match {
        // ASTStar prints as the implicit sensitivity list "@*" rather than being wrapped in
        // parentheses.
        case ASTStar => "@*"
        case _ => "@(" + unparse(e) + ")"
    }
    case PosEdge(v) =>
      "posedge " + unparse(v)
    case NegEdge(v) =>
      "negedge " + unparse(v)

    case IfStat(c, ss1, ss2) => {
      val s1a = "if (" + unparse(c) + ")" + inc
      val s1 = nl() + unparse(ss1) + dec
      val s2 = ss2 match {
        case ASTNil => ""
        // A nested IfStat in the else branch prints as "else if" at the same depth, so else-if
        // chains stay flat instead of stepping deeper.
        case i:IfStat => nl() + "else " + unparse(i)
        case _ => nl() + "else" + inc + nl() + unparse(ss2) + dec
      }
      s1a + s1 + s2
    }

    case CaseStat(e, ss) => {
      val s1 = "case (" + unparse(e) + ")" + inc + nl()
      val s2 = unparse(ss) + dec + nl() + "endcase"
      s1 + s2
    }

    case Default(s) =>
      "default: " + unparse(s)

    case Case(v, s) =>
      unparse(v) + ": " + unparse(s)

    case ForStat(e1, e2, e3, b) => {
      // The body is indented one level; no closing keyword follows it.
      val s1a = "for (" + unparse(e1) + "; " + unparse(e2) + "; " + unparse(e3) + ")" + inc + nl()
      val s1 = unparse(b) + dec
      s1a + s1
    }

    case Assign(l, r) =>
      "assign " + unparse(l) + " = " + unparse(r) + ";"

    case AssignExpr(n, r) =>
      n + " = " + unparse(r)

    // expression
    case ast @ (BinOp(_, _, _) | UnaryOp(_, _) | CondExpr(_, _, _)) =>
      // Top-level expressions are unparsed at precedence 0, so the outermost operator is never
      // parenthesised.
      unparse(ast, 0)

    case ConcatExpr(es) => 
      "{" + unparseList(es, ",") + "}"

    case ConcatExpr2(n, e) =>
      "{ " + unparse(n) + " { " + unparse(e) + "} }"

    case ARef(n, i) =>
      n + "[" + unparse(i) + "]"

    case Funcall(n, arg) =>
      n + "(" + unparse(arg) + ")"

    case Var(n) =>
      n

    case Sym(n) =>
      n

    case Bit(v, l) =>
      unparse(v) + "[" + unparse(l) + "]"

    case Bits(v, l1, l2) =>
      unparse(v) + "[" + unparse(l1) + ":" + unparse(l2) + "]"

    case Lit(w, n, b) =>
      // Unsized-looking decimals print bare; for example Lit(8, n, 16) prints "8'h" followed by n,
      // while Lit(32, n, 10) prints only n.
      if (w == 32 && b == 10) {
        unparse(n)
      } else {
        val base = b match {
          case 2 => "b"
          case 8 => "o"
          case 10 => "d"
          case 16 => "h"
          // Any other base prints "?" as the base letter.
          case _ => "?"
        }
        w.toString + "'" + base + unparse(n)
      }

    case IConst(_, s) =>
      s

    case BinLit(v) => v

    case HexLit(v) => v
    
    case OctLit(v) => v

    case DecLit(v) => v

    case StrL(s) =>
      "\"" + s + "\""

    // Any node without a case prints its toString wrapped in "(???: ...)".
    case e =>
      "(???: " + e + ")"
  }
}
