/*
 * Each test opens the app once and then, through exec, writes, loads and runs one small program
 * after another on the same Cpu, reading the STOP line from the LCD. The expected strings fix the
 * flag results, the branch conditions, call and interrupt nesting, GetValue's operand parsing and
 * how LoadCode fills cpu.code and cpu.addr.
 */
package com.ellero.andmcufree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

/** The rules that the MCU board rests on; STOP shows A, X and the Z, N and C flags. */
public class CpuRulesTest extends BoardTest {

	@Test
	public void arithmeticSetsZeroNegativeAndCarry() throws IOException {
		open();
		// $F0 + $20 = $110, so A keeps $10 and the ninth bit sets C.
		assertEquals("A=$10 X=$00 >--C", exec("LDA #$F0", "ADD #$20", "STOP"));
		// ADC adds the carry that SEC set: 1 + 1 + 1 = 3.
		assertEquals("A=$03 X=$00 >---", exec("SEC", "LDA #1", "ADC #1", "STOP"));
		// 3 - 5 wraps to $FE, which sets N, and C reads clear although SEC ran before.
		assertEquals("A=$FE X=$00 >-N-", exec("SEC", "LDA #3", "SUB #5", "STOP"));
		assertEquals("A=$0B X=$00 >---", exec("LDA #$90", "SUB #$85", "STOP"));
		// SBC takes off the set carry as well: $F5 - $F2 - 1 = 2.
		assertEquals("A=$02 X=$00 >---", exec("SEC", "LDA #$F5", "SBC #$F2", "STOP"));
		assertEquals("A=$FF X=$00 >-N-", exec("SEC", "LDA #0", "SBC #0", "STOP"));
		assertEquals("A=$05 X=$00 >Z-C", exec("SEC", "LDA #5", "CMP #5", "STOP"));
		// $FF + 1 wraps to 0 and sets Z, but INCA leaves C clear.
		assertEquals("A=$00 X=$00 >Z--", exec("LDA #$FF", "INCA", "STOP"));
		assertEquals("A=$00 X=$FF >-N-", exec("DECX", "STOP"));
		assertEquals("A=$00 X=$80 >-N-", exec("LDX #$7F", "INCX", "STOP"));
		assertEquals("A=$FF X=$00 >-N-", exec("LDA #1", "NEGA", "STOP"));
		// Complementing $0F gives $F0 with N, and C comes out set.
		assertEquals("A=$F0 X=$00 >-NC", exec("LDA #$0F", "COMA", "STOP"));
	}

	@Test
	public void shiftsAndRotatesMoveTheOuterBitIntoCarry() throws IOException {
		open();
		assertEquals("A=$02 X=$00 >--C", exec("LDA #$81", "LSLA", "STOP"));
		assertEquals("A=$00 X=$02 >--C", exec("LDX #$81", "LSLX", "STOP"));
		assertEquals("A=$03 X=$00 >--C", exec("LDA #$81", "ROLA", "STOP"));
		assertEquals("A=$80 X=$00 >-NC", exec("LDA #1", "RORA", "STOP"));
		assertEquals("A=$03 X=$00 >--C", exec("LDA #$81", "STA $20", "ROL $20", "LDA $20", "STOP"));
	}

	@Test
	public void branchesAreTakenOnTheirFlags() throws IOException {
		open();
		String[][] cases = {
				{"CMP #5", "BEQ"}, {"CMP #4", "BEQ"}, {"CMP #4", "BNE"}, {"CMP #5", "BNE"},
				{"SEC", "BCS"}, {"CLC", "BCS"}, {"CLC", "BCC"}, {"SEC", "BCC"},
				{"CMP #3", "BHI"}, {"CMP #5", "BHI"}, {"CMP #7", "BLO"}, {"CMP #3", "BLO"},
				{"CMP #5", "BLS"}, {"CMP #7", "BLS"}, {"CMP #3", "BLS"}};
		StringBuilder taken = new StringBuilder();
		for (String[] c : cases) {
			// Index 10 of the STOP line is X's low digit, which is 1 only when the branch reached
			// T: LDX #1; A is 5 in every case, so BHI, BLO and BLS compare 5 with 3, 5 or 7.
			taken.append(exec("LDA #5", c[0], c[1] + " T", "STOP", "T: LDX #1", "STOP").charAt(10));
		}
		// BLS is taken both on equal (CMP #5) and when A is lower (CMP #7), and only CMP #3 falls
		// through.
		assertEquals("101010101010110", taken.toString());
	}

	@Test
	public void subroutinesNestAndRtiRestoresTheRegisters() throws IOException {
		open();
		assertEquals("A=$03 X=$00 >---", exec("LDA #1", "JSR S1", "STOP", "S1: INCA", "JSR S2", "RTS", "S2: INCA", "RTS"));
		// An RTS with no pending call stops with error 8 and shows its line.
		assertEquals(">8: RTS", exec("NOP", "RTS"));
		assertEquals(">0:STACK-OVERFLOW", exec("R: JSR R", "NOP"));
		// The handler clears A, X and C, yet the STOP line shows 5, 6 and C again, so RTI brings
		// back what SWI saved; the two SWIs leave $20 at 2.
		assertEquals("A=$05 X=$06 >--C", exec("LDA #5", "LDX #6", "SEC", "SWI", "SWI", "STOP",
				"IRQ: INC $20", "CLRA", "CLRX", "CLC", "RTI"));
		assertEquals(2, cpu.addr[0x20]);
	}

	@Test
	public void getValueReadsEveryOperandFormAndReportsErrors() throws IOException {
		open();
		exec("START: NOP", "SIX EQU 6", "TEN = $0A", "BAD EQU NOWHERE", "STOP");
		// START resolves to $80, where programs begin, and #$1FF keeps only its low byte $FF;
		// failures come back as negative numbers: -2 for NOWHERE and #NOWHERE, -4 for $ZZ and
		// NOWHERE+1, -5 for BAD, whose EQU names an undefined label.
		int[] values = Stream.of("#12", "#$1FF", "$1F", "0X1F", "20", "START", "START+2", "SIX", "TEN", "",
				"NOWHERE", "#NOWHERE", "$ZZ", "BAD", "NOWHERE+1").mapToInt(cpu::GetValue).toArray();
		assertArrayEquals(new int[] {12, 0xFF, 0x1F, 0x1F, 20, 0x80, 0x82, 6, 10, 0, -2, -2, -4, -5, -4}, values);
	}

	@Test
	public void loadCodeSplitsLabelsDropsCommentsPlacesDataAndStopsAtEnd() throws IOException {
		open();
		// Fills $80 onward with code and data, so the next load has to replace or clear these
		// entries.
		exec("NOP", "NOP", "NOP", "NOP", "NOP", "D: .DB 7,7,7,7,7,7,7,7", "STOP", "LATER: NOP");
		write("parse.asm", "; a comment line", "", "loop: lda #1 ; load one", "\tsta $20",
				"msg: .ds \"ab\"", "tab: .db 1, $02", "END", "LATER: NOP");
		assertTrue(app.LoadCode("parse.asm"));
		// A label gets a slot of its own in upper case, comment and blank lines get none, data
		// slots hold ";[data]", and the null after END shows the earlier program's lines are gone.
		assertArrayEquals(new String[] {"LOOP:", "LDA #1", "STA $20", "MSG:", ";[data]", ";[data]",
				"TAB:", ";[data]", ";[data]", "END", null}, Arrays.copyOfRange(cpu.code, 0x80, 0x8B));
		// .DS stores its string in upper case with a 0 after it from MSG's address $83, and TAB's
		// bytes follow at $86.
		assertArrayEquals(new int[] {'A', 'B', 0, 1, 2}, Arrays.copyOfRange(cpu.addr, 0x83, 0x88));
		// Lines after END are not read, so LATER stays undefined.
		assertEquals(-2, cpu.GetValue("LATER"));
		write("short.asm", "NOP");
		// LoadCode returns false for this one-line file.
		assertFalse(app.LoadCode("short.asm"));
	}
}
