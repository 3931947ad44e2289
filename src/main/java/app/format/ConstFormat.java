/*
 * Tests whether a register instruction fits this layout, then renders and writes it through the
 * shared INSTANCE. write relies on matches having accepted the instruction first, since it casts
 * and narrows values to short without further checks.
 */
package app.format;

import constant.LabelOperand;
import constant.RegisterOperand;
import instruction.Instruction;
import instruction.InstructionFormat;
import instruction.RegisterInstruction;
import operand.OperandList;
import output.CodeWriter;

/**
 * Instruction format for a run of registers, given by its first register,
 * together with two constant indices.
 */
public final class ConstFormat extends InstructionFormat {

    /** Singleton instance */
    public static final InstructionFormat INSTANCE = new ConstFormat();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength() {
        return 4;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(Instruction insn) {
        if (!(insn instanceof RegisterInstruction)) {
            return false;
        }
        
        RegisterInstruction ri = (RegisterInstruction) insn;
        int r0 = ri.getRegister(0);
        int r1 = ri.getRegister(1);
        
        if (!(fitsByte(r0) && fitsByte(r1))) {
            return false;
        }
        
        if (!(ri.getOperand(0) instanceof RegisterOperand)) {
            return false;
        }
        
        if (!(ri.getOperand(1) instanceof LabelOperand)) {
            return false;
        }
        
        OperandList regs = ri.getOperands();
        int sz = regs.size();
        
        // An empty operand list matches at once, skipping the literal and size checks; write then
        // uses 0 for the first register start.
        if (sz == 0) {
            return true;
        }
        
        int r2 = regs.getLiteralValue();
        
        // With operands present, the literal must pass fitsWord, and the operand count, the first
        // operand's start and every register (allRegistersFit) must pass their checks.
        return (fitsWord(r2)
                && fitsByte(sz)
                && fitsByte(regs.get(0).getStart())
                && allRegistersFit(regs));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatWithName(Instruction insn, boolean isMethodRef) {
        // Only a method reference gets text here, the instruction's full name; anything else gets
        // an empty string.
        return isMethodRef ? insn.getFullName() : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String describe(Instruction insn) {
        return registerText(insn.getOperands()) + ", " + insn.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(CodeWriter out, Instruction insn) {
        RegisterInstruction ri = (RegisterInstruction) insn;
        short arity = (short) ri.getRegister(0);
        short index = (short) ri.getRegister(1);
        OperandList ops = insn.getOperands();
        int sz = ops.size();
        // e is the first operand's start, or 0 when the list is empty.
        short e = (sz > 0) ? (short) ops.get(0).getStart() : 0;
        int f = ops.getLiteralValue();
        writeFormat(out, withOpcode(insn, f), arity, e, index);
    }
}
