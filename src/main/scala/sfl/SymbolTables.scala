/*
 * Keeps a mutable map from names to symbols (modules with their ports and instruction lists,
 * instances wrapping a module, registers, nets, memories and stages) and answers typed queries
 * over it. Entries are added with reg, and every getter reads through lookup. When a name is
 * missing or holds another kind of symbol, each getter falls back to a default (0, null, STReg or
 * port width 1) instead of throwing.
 */
package sfl

import scala.collection.mutable

object SymbolTables {

  case class MPort(dir: String, name: String, width: Int)
  case class MArgs(instr: String, args: List[String])

  abstract class STRegType
  case object STRegWS extends STRegType
  case object STRegWR extends STRegType
  case object STReg extends STRegType

  abstract class SymbolType
  case class STModule(name: String, ports: List[MPort], instrs: List[MArgs]) extends SymbolType
  case class STCircuit() extends SymbolType
  case class STBit(width: Int) extends SymbolType
  case class STInstance(name: String, module: STModule) extends SymbolType
  case class STReg(name: String, width: Int, ty: STRegType) extends SymbolType
  case class STNet(name: String, width: Int) extends SymbolType
  case class STMem(name: String, width: Int, size: Int) extends SymbolType
  case class STStage(name: String) extends SymbolType

  class SymbolTable {

    val sTable: scala.collection.mutable.Map[String, SymbolType] = mutable.Map.empty

    def reg(name: String, sType: SymbolType): Unit = {
      // Registering a name again replaces the earlier entry without any warning.
      sTable(name) = sType
    }

    def lookup(name: String): Option[SymbolType] = {
      sTable.get(name)
    }

    def getRegType(name: String): STRegType = {
      lookup(name) match {
        case Some(STReg(_, _, t)) => t
        case _ => {
          println(s"*** Error: getRegType: $name not registered")
          // After printing, a missing or non-register name is treated as a plain STReg.
          STReg
        }
      }
    }

    def getSTModule(name: String): STModule = {
      lookup(name) match {
        case Some(m: STModule) => m
        // Returns null rather than None, so callers must check the result before using it.
        case _ => null
      }
    }

    def getPortWidth(name: String, portname: String): Int = {
      lookup(name) match {
        case Some(m: STModule) => portWidth(m.ports, portname)
        // An instance resolves through the module it holds, so its port widths are the module's.
        case Some(STInstance(_, STModule(_, ports, _))) => portWidth(ports, portname)
        case _ => {
          println(s"*** sfl.SymbolTable: getWidth: name=$name, portname=$portname: ${lookup(name)}")
          0
        }
      }
    }

    def getWidth(name: String): Int = {
      lookup(name) match {
        case Some(STReg(_, w, _)) => w
        case Some(STNet(_, w)) => w
        case Some(STMem(_, w, _)) => w
        // Modules, instances, stages and unknown names all give width 0.
        case _ => 0
      }
    }

    def getMemSize(name: String): Int = {
      lookup(name) match {
        case Some(STMem(_, _, sz)) => sz
        case _ => 0
      }
    }

    // width of the last port called portname, 1 if there is none
    private def portWidth(ports: List[MPort], portname: String): Int = {
      ports.foldLeft(1) {
        // With ports a:8 and a:4 and portname a, the fold goes 1, then 8, then 4, and returns 4.
        case (res, MPort(_, n, w)) => if (portname == n) w else res
        case (res, _) => res
      }
    }
  }
}
