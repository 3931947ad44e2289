package app.format;

import constant.LabelOperand;
import constant.RegisterOperand;
import instruction.Instruction;
import instruction.InstructionFormat;
import instruction.RegisterInstruction;
import operand.Operand;
import operand.OperandList;
import output.CodeWriter;
import type.Constants;

import java.util.BitSet;

/**
 * Instruction format for a list of registers together with two constant indices.
 *
 * <p>This format supports:
 * <ul>
 *   <li>Up to 5 register words</li>
 *   <li>Register widths of 1 (narrow) and 2 (wide)</li>
 * </ul>
 */
public final class RegisterListFormat extends InstructionFormat {

    /** Singleton instance */
    public static final InstructionFormat INSTANCE = new RegisterListFormat();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength() {
        // The length is counted in code units, not bytes.
        return 4;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(Instruction insn) {
        // Only register instructions carry the two values that write() emits as arity and index.
        if (!(insn instanceof RegisterInstruction)) {
            return false;
        }
        
        RegisterInstruction ri = (RegisterInstruction) insn;
        // Exactly two registers are required, because write() reads getRegister(0) and
        // getRegister(1) unconditionally.
        if (ri.getRegisterCount() != 2) {
            return false;
        }
        
        int r1 = ri.getRegister(0);
        int r2 = ri.getRegister(1);
        
        // Both values are cast to short in write(), so each must pass fitsByte here.
        if (!(fitsByte(r1) && fitsByte(r2))) {
            return false;
        }
        
        if (!(ri.getOperand(0) instanceof RegisterOperand)) {
            return false;
        }
        
        if (!(ri.getOperand(1) instanceof LabelOperand)) {
            return false;
        }
        
        // A negative count means too many operands, too many register words, or a register that
        // fails fitsNibble.
        return (countRegisters(ri.getOperands()) >= 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatWithName(Instruction insn, boolean isMethodRef) {
        return isMethodRef ? insn.getFullName() : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String describe(Instruction insn) {
        // Wide operands appear as two consecutive registers in the text, matching how write() lays
        // them out.
        return listText(expandWideRegisters(insn.getOperands())) + ", " + insn.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(CodeWriter out, Instruction insn) {
        RegisterInstruction ri = (RegisterInstruction) insn;
        // The first two register values are written as their own fields; the operand list supplies
        // the packed registers.
        short arity = (short) ri.getRegister(0);
        short index = (short) ri.getRegister(1);
        
        OperandList ops = insn.getOperands();
        // Expanding first lets each wide operand take two slots. For example, v4 (wide), v7
        // becomes v4, v5, v7.
        ops = expandWideRegisters(ops);
        
        int szArgs = ops.size();
        
        // Missing slots are written as 0, so a list of two registers leaves c, d and e as zero.
        int a = (szArgs > 0) ? ops.get(0).getStart() : 0;
        int b = (szArgs > 1) ? ops.get(1).getStart() : 0;
        int c = (szArgs > 2) ? ops.get(2).getStart() : 0;
        int d = (szArgs > 3) ? ops.get(3).getStart() : 0;
        int e = (szArgs > 4) ? ops.get(4).getStart() : 0;
        
        // The fifth register does not fit in the nibble word, so it travels with the register
        // count in the opcode unit.
        int f = literalBits(e, szArgs);
        
        writeFormat(out, withOpcode(insn, f), arity, packNibbles(a, b, c, d), index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BitSet wideMask(Instruction insn) {
        // Bit i is set when operand i's last register passes fitsNibble.
        OperandList ops = insn.getOperands();
        int sz = ops.size();
        BitSet result = new BitSet(sz);
        
        for (int i = 0; i < sz; i++) {
            Operand opr = ops.get(i);
            // The last register of a wide operand is start + 1, so v15 (wide) checks v16.
            int r = opr.getStart() + opr.getWidth() - 1;
            result.set(i, fitsNibble(r));
        }
        
        return result;
    }

    /**
     * Expands wide registers into pairs.
     * Wide registers (v1) are expanded to (v1, v2).
     *
     * @param ops the operands
     * @return expanded operand list
     */
    public static OperandList expandWideRegisters(OperandList ops) {
        // Callers must pass a list for which countRegisters is non-negative, because the count
        // sizes the result list.
        int szRegs = countRegisters(ops);
        int szOps = ops.size();
        
        // With no wide operands, the word count equals the operand count and the list is returned
        // as is.
        if (szRegs == szOps) {
            return ops;
        }
        
        int at = 0;
        OperandList result = new OperandList(szRegs);
        
        for (int i = 0; i < szOps; i++) {
            Operand opr = ops.get(i);
            result.set(at, opr);
            
            // A wide operand also fills the next slot with a register-kind operand at start + 1.
            if (opr.getWidth() == 2) {
                at++;
                result.set(at, Operand.ofRegister(opr.getStart() + 1, Constants.REGISTER_KIND));
            }
            
            at++;
        }
        
        result.seal();
        return result;
    }

    /**
     * Counts the number of register words for an operand list.
     * Fails by returning -1 if there are too many operands, or
     * if any of the operands specify too wide or too high of a
     * register.
     *
     * @param ops {@code non-null;} the operands
     * @return the register count, or -1 if any of the error conditions
     * apply
     */
    public static int countRegisters(OperandList ops) {
        int sz = ops.size();
        
        // More than five operands can never fit, whatever their widths.
        if (sz > 5) {
            return -1;
        }
        
        int result = 0;
        
        for (int i = 0; i < sz; i++) {
            Operand opr = ops.get(i);
            result += opr.getWidth();
            
            // Every register an operand touches must pass fitsNibble, including the upper half of
            // a wide pair.
            if (!fitsNibble(opr.getStart() + opr.getWidth() - 1)) {
                return -1;
            }
        }
        
        // Widths are summed, so three wide operands give 6 words and are rejected.
        return (result <= 5) ? result : -1;
    }
}
