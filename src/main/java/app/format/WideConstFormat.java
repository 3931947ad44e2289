/*
 * Accepts a literal instruction with one register and a LongLiteralOperand literal, renders the
 * literal as 64-bit text, and writes the register in the opcode unit followed by the 64-bit value.
 */
package app.format;

import constant.IntLiteralOperand;
import constant.LongLiteralOperand;
import instruction.Instruction;
import instruction.InstructionFormat;
import instruction.LiteralInstruction;
import operand.OperandList;
import output.CodeWriter;

import java.util.BitSet;

/**
 * Instruction format for a single register and a 64-bit literal.
 */
public final class WideConstFormat extends InstructionFormat {

    /** Singleton instance */
    public static final InstructionFormat INSTANCE = new WideConstFormat();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength() {
        return 5;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(Instruction insn) {
        OperandList ops = insn.getOperands();
        // All four tests must hold, and the instanceof test comes first, so the cast to
        // LiteralInstruction is reached only for literal instructions.
        return (insn instanceof LiteralInstruction)
                && (ops.size() == 1)
                && fitsWord(ops.get(0).getStart())
                && (((LiteralInstruction) insn).getLiteral() instanceof LongLiteralOperand);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatWithName(Instruction insn, boolean isMethodRef) {
        return formatLiteral((IntLiteralOperand) ((LiteralInstruction) insn).getLiteral(), 64);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String describe(Instruction insn) {
        OperandList ops = insn.getOperands();
        IntLiteralOperand lv = (IntLiteralOperand) ((LiteralInstruction) insn).getLiteral();
        // The description is the register text, a comma, then literalText of the literal.
        return ops.get(0).getText() + ", " + literalText(lv);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(CodeWriter out, Instruction insn) {
        OperandList ops = insn.getOperands();
        long value = ((LongLiteralOperand)((LiteralInstruction)insn).getLiteral()).getValue();
        // withOpcode merges the register start into the opcode unit, and writeLong emits the raw
        // long value after it.
        writeLong(out, withOpcode(insn, ops.get(0).getStart()), value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BitSet wideMask(Instruction insn) {
        OperandList ops = insn.getOperands();
        
        BitSet result = new BitSet(1);
        // The mask has a single bit, for the one register, set when its start passes fitsWord.
        result.set(0, fitsWord(ops.get(0).getStart()));
        
        return result;
    }
}
