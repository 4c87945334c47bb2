/*
 * Interprets a small 8-bit assembly language one source line per step, using an accumulator, an
 * index register, a status register, a stack and a program counter. Registers, data memory and the
 * source lines share one address space. A caller fills code[] from ROM upward, calls Init once to
 * fill the mnemonic table and Reset to clear registers and RAM, then sets runMCU and calls
 * ExecCode repeatedly. Each running, unpaused call may enter a pending external or timer
 * interrupt, fetches one line, skips labels and EQU lines, handles dot directives, or decodes an
 * instruction and runs it through Asm. GetValue resolves operands by searching code[] for labels
 * and EQU definitions on every call. After each instruction, Bios maps the port registers onto the
 * PanelView's LEDs, digits, keypad, DIP switches, LCD and beeper, and StopCPU ends a run with a
 * message on the LCD.
 */
package com.ellero.andmcufree;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.Hashtable;

/**
 * Holds all machine state as plain fields, so one instance is one machine; the panel view is
 * passed in on each call rather than stored.
 */
public class Cpu {

	/**
	 * Run gate checked by ExecCode; StopCPU clears it, so any halt, error or end of code stops
	 * further steps until a caller sets it again.
	 */
	public Boolean runMCU=false;
	/**
	 * When set, ExecCode shows each fetched line on the LCD and sets pause during the step, so the
	 * machine single-steps; the .TRACEON and .TRACEOFF directives switch it.
	 */
	public Boolean trace=false;
	/**
	 * While true, ExecCode returns at once without fetching; within this class only Reset clears
	 * it.
	 */
	public Boolean pause=false;
	/**
	 * Pending external interrupt request, set from outside; ExternalIRQ clears it only when the
	 * interrupt is actually taken, so a request made inside a handler waits until RTI clears the
	 * interrupt flag.
	 */
	public Boolean irq =false;
	
	/**
	 * Timer countdown in steps, decremented by TimerIRQ and reloaded from the timer register;
	 * Reset turns a zero into 1, so the first timer check expires at once.
	 */
	public int counter=0;
	/**
	 * 0 normally; the .DUMP directive sets it to 1 and STOP advances 1 to 2.
	 */
	public int dump=0;
	
	/**
	 * Kept in 1..255 by the .SPEED directive; Reset sets it back to 10.
	 */
	public int speed=10;
	
	private ToneGenerator toneG; // made at the first beep and kept
	
	final byte RAM=0x10;
	/**
	 * First code address: code[] is filled from here, Reset starts the program counter here, and
	 * addresses below it form the RAM that Reset zeroes, I/O registers included.
	 */
	final int  ROM=0x80; 
	
	/**
	 * Same addresses as TIMER and CTLREG below; TimerIRQ reads the reload value from 10, and
	 * ExecCode tests bit 0 of 11 to enable the timer.
	 */
	final int TIMER_REG=10;
	final int CONTROL_REG=11;
	
	/**
	 * Status bit masks. Elsewhere, complement masks clear them: 0xFE clears carry, 0xF7 clears
	 * interrupt, 0xF9 clears zero and negative, and 0xF8 clears carry, zero and negative.
	 */
	final int CARRYFLG=1;
	final int ZEROFLG=2;
	final int NEGFLG=4;
	final int INTFLG=8;
	
	/**
	 * Registers are plain ints; operations that can leave 0..255 mask with 0xFF, so ACCU and XREG
	 * normally hold one unsigned byte, and a value above 127 counts as negative for the N flag.
	 */
	int ACCU,XREG,STATUS,STACKPTR;
	/**
	 * Index into code[] of the next line to fetch; jumps and interrupt entries mask it to
	 * 0..0xFFF.
	 */
	int PGMCOUNTER;
	
	/**
	 * Data memory, one int per byte address; ports and the analog and timer registers sit at
	 * 0x00..0x0B, and Reset clears 0..0x7F.
	 */
	public int [] addr= new int [5000];
	/**
	 * Program source, one line per address from ROM upward. A label's value is the index of its
	 * line here, so jumps load that index straight into the program counter. The first null entry
	 * ends the program for both fetching and label lookup.
	 */
	public String [] code= new String [5000];
	
	/**
	 * Shared by subroutine calls (one entry each) and interrupts (four entries: PC, A, X, status);
	 * STACKPTR is the next free slot.
	 */
	public int [] STACK= new int [200];
	
	final byte PORTA = 0x00;//Port A
	final byte PORTB = 0x01;//Port B
	final byte PORTC = 0x02;//Port C
	final byte DDRA  = 0x03;//Port A Data Direction
	final byte DDRB  = 0x04;//Port B Data Direction
	final byte DDRC  = 0x05;//Port C Data Direction
	final byte AN0REG= 0x06;//Analog Input 0
	final byte AN1REG= 0x07;//Analog Input 1
	final byte AN2REG= 0x08;//Analog Input 2
	final byte AN3REG= 0x09;//Analog Input 3
	
	final byte TIMER   =		0x0A;//Timer Data
	final byte CTLREG  =	    0x0B;//Control Register
	
	final int REG_VIEW = 99;      // Just a message 
	final int STOP_END=0;         // End of program
	final int OPC_ERROR=-1;       // Unknown OpCode
	final int LABEL_ERROR=-2;     // Unknown Label
	final int IMMEDIATE_ERROR=-3; // Immediate addressing error
	final int DIRECT_ERROR=-4;    // Direct addressing error 
    final int EQU_ERROR=-5;       // EQU error
    /**
     * Reported when an interrupt vector label (EXTIRQ, TIMERIRQ or IRQ) cannot be resolved.
     */
    final int IRQ_ERROR=-6;
    final int DIRECTIVE_ERROR =-7;// Undefined directive 
    final int STACK_OVERFLOW  =-8;// STACK OVERFLOW
    
    /**
     * Maps mnemonic text to its enum constant. It stays empty until Init runs, and until then
     * every opcode lookup fails and Asm returns OPC_ERROR.
     */
    private Hashtable <String, Mnemonic> mnemonics;
    
    /**
     * One constant per instruction Asm executes; Init must register each one under the same
     * spelling for it to be reachable from source text.
     */
    enum Mnemonic
    {
    	   NOP,
    	   CLC,
    	   CLI,
    	   SEC,
    	   SEI,
    	   STOP,
    	   SWI,
    	   TAX,
    	   TXA,
    	   LDA,
    	   LDX,
    	   STA,
    	   STX,
    	   ADD,
    	   ADC,
    	   CLR,
    	   CLRA,
    	   CLRX,
    	   DEC,
    	   DECA,
    	   DECX,
    	   INC,
    	   INCA,
    	   INCX,
    	   SUB,
    	   SBC,
    	   AND,
    	   CMP,
    	   COM,
    	   COMA,
    	   COMX,
    	   CPX,
    	   EOR,
    	   LSL,
    	   LSLA,
    	   LSLX,
    	   LSR,
    	   LSRA,
    	   LSRX,
    	   NEG,
    	   NEGA,
    	   ORA,
    	   ROL,
    	   ROLA,
    	   ROR,
    	   RORA,
    	   TST,
    	   TSTA,
    	   BRA,
    	   BSR,
    	   BCC,
    	   BCS,
    	   BEQ,
    	   BNE,
    	   BHI,
    	   BLO,
    	   BLS,
    	   JMP,
    	   JSR,
    	   RTS,
    	   RTI,
    	   BCLR,
    	   BSET
    };
	
    /**
     * Only creates the empty table; Init has to follow before any code runs.
     */
    public Cpu()
    {
    	mnemonics = new Hashtable<String, Mnemonic >();
    }
    
    /**
     * Registers every mnemonic; call it once before the first ExecCode. Calling it again just
     * replaces each entry with the same value.
     */
    public void Init()
    {    	
    	mnemonics.put("NOP",Mnemonic.NOP);
    	mnemonics.put("CLC",Mnemonic.CLC);
    	mnemonics.put("CLI",Mnemonic.CLI);
    	mnemonics.put("SEC",Mnemonic.SEC);
    	mnemonics.put("SEI",Mnemonic.SEI);
    	mnemonics.put("STOP",Mnemonic.STOP);
    	mnemonics.put("SWI",Mnemonic.SWI);
    	mnemonics.put("TAX",Mnemonic.TAX);
    	mnemonics.put("TXA",Mnemonic.TXA);
    	mnemonics.put("LDA",Mnemonic.LDA);
    	mnemonics.put("LDX",Mnemonic.LDX);
    	mnemonics.put("STA",Mnemonic.STA);
    	mnemonics.put("STX",Mnemonic.STX);
    	mnemonics.put("ADD",Mnemonic.ADD);
    	mnemonics.put("ADC",Mnemonic.ADC);
    	mnemonics.put("CLR",Mnemonic.CLR);
    	mnemonics.put("CLRA",Mnemonic.CLRA);
    	mnemonics.put("CLRX",Mnemonic.CLRX);
    	mnemonics.put("DEC",Mnemonic.DEC);
    	mnemonics.put("DECA",Mnemonic.DECA);
    	mnemonics.put("DECX",Mnemonic.DECX);
    	mnemonics.put("INC",Mnemonic.INC);
    	mnemonics.put("INCA",Mnemonic.INCA);
    	mnemonics.put("INCX",Mnemonic.INCX);
    	mnemonics.put("SUB",Mnemonic.SUB);
    	mnemonics.put("SBC",Mnemonic.SBC);
    	mnemonics.put("AND",Mnemonic.AND);
    	mnemonics.put("CMP",Mnemonic.CMP);
    	mnemonics.put("COM",Mnemonic.COM);
    	mnemonics.put("COMA",Mnemonic.COMA);
    	mnemonics.put("COMX",Mnemonic.COMX);
    	mnemonics.put("CPX",Mnemonic.CPX);
    	mnemonics.put("EOR",Mnemonic.EOR);
    	mnemonics.put("LSL",Mnemonic.LSL);
    	mnemonics.put("LSLA",Mnemonic.LSLA);
    	mnemonics.put("LSLX",Mnemonic.LSLX);
    	mnemonics.put("LSR",Mnemonic.LSR);
    	mnemonics.put("LSRA",Mnemonic.LSRA);
    	mnemonics.put("LSRX",Mnemonic.LSRX);
    	mnemonics.put("NEG",Mnemonic.NEG);
    	mnemonics.put("NEGA",Mnemonic.NEGA);
    	mnemonics.put("ORA",Mnemonic.ORA);
    	mnemonics.put("ROL",Mnemonic.ROL);
    	mnemonics.put("ROLA",Mnemonic.ROLA);
    	mnemonics.put("ROR",Mnemonic.ROR); 
    	mnemonics.put("RORA",Mnemonic.RORA);
    	mnemonics.put("TST",Mnemonic.TST);
    	mnemonics.put("TSTA",Mnemonic.TSTA);
    	mnemonics.put("BRA",Mnemonic.BRA);
    	mnemonics.put("BSR",Mnemonic.BSR);
    	mnemonics.put("BCC",Mnemonic.BCC);
    	mnemonics.put("BCS",Mnemonic.BCS);
    	mnemonics.put("BEQ",Mnemonic.BEQ);
    	mnemonics.put("BNE",Mnemonic.BNE);
    	mnemonics.put("BHI",Mnemonic.BHI);
    	mnemonics.put("BLO",Mnemonic.BLO);
    	mnemonics.put("BLS",Mnemonic.BLS);
    	mnemonics.put("JMP",Mnemonic.JMP);
    	mnemonics.put("JSR",Mnemonic.JSR);
    	mnemonics.put("RTS",Mnemonic.RTS);  
    	mnemonics.put("RTI",Mnemonic.RTI);  
    	mnemonics.put("BCLR",Mnemonic.BCLR);  
    	mnemonics.put("BSET",Mnemonic.BSET);  
    }    
	
	/**
	 * Clears the simulated LCD, the seven-segment digits and the LED bars on the panel, then
	 * redraws it; registers and memory are untouched, since Reset handles those.
	 */
	public void ResetHardware(PanelView v)
	{
		v.component.LCDdata="";
		v.component.LCDram="";
		
		v.component.LCDdisable=false;
		v.component.segments[0]=0x00;
	    v.component.segments[1]=0x00;
	    v.component.segments[2]=0x00;
	    v.component.segments[3]=0x00;
	    v.component.segments[4]=0x00;
	    v.component.segments[5]=0x00;	
	    v.component.LEDbar1=0x00;
	    v.component.LEDbar2=0x00;
	    v.invalidate();
	}
	 
	/**
	 * Puts the registers into their start state and zeroes addresses 0..ROM-1 (ports and RAM);
	 * code[] and addresses from ROM up keep their contents, so a loaded program can be rerun.
	 */
	public void Reset(){
		irq =false;
		ACCU=0;
		XREG=0;
		STATUS=0;
		STACKPTR=0;
		PGMCOUNTER=ROM;//Start from ROM 
		trace=false;
		pause=false;
		irq=false;
		speed=10;
		// Keeps a running timer countdown, but never lets it start at zero.
		if(counter==0) counter=1;
		for(int x=0;x<ROM;x++) addr[x]=0;//Empty RAM
	}
	
	/**
	 * Runs after every successful instruction and maps ports onto panel devices. PORTC masked by
	 * its direction register picks the device, PORTA masked by DDRA is the output, and PORTB is
	 * the input when DDRB is zero (all inputs).
	 */
	void Bios (PanelView v)
	{
		// PORTB reads back 0xFF (nothing pressed) unless the selected device below writes a value.
		addr[PORTB]=0xFF;
			
		// A select value with bit 4 set is at least 0x10 and falls into default, so on a step that
		// drives the beeper no other device is updated.
		switch (addr[PORTC] & addr[DDRC])
		{
			case 0:
				v.component.LEDbar1=addr[PORTA] & addr[DDRA];
				// DDRB zero means port B is all input, so the DIP switch value is presented there.
				if(addr[DDRB]==0) addr[PORTB]=v.component.dipSW1;
				break;
			case 1:
				v.component.LEDbar2=addr[PORTA] & addr[DDRA];
				if(addr[DDRB]==0) addr[PORTB]=v.component.dipSW2;
				break;
			case 2:
				// Select values 2..7 drive digits 0..5 and scan the keypad. Each digit pairs two
				// keys, one reported as 0xFE (bit 0 low) and the other as 0x7F (bit 7 low). For
				// example, select 2 with key 6 pressed gives PORTB=0x7F.
				v.component.segments[0]=addr[PORTA] & addr[DDRA];
				if(addr[DDRB]==0 && v.component.keypad==1) addr[PORTB]=0xFE;
			    if(addr[DDRB]==0 && v.component.keypad==6) addr[PORTB]=0x7F;
			    break;
			case 3:
			    v.component.segments[1]=addr[PORTA] & addr[DDRA];
			    if(addr[DDRB]==0 && v.component.keypad==2) addr[PORTB]=0xFE;
			    if(addr[DDRB]==0 && v.component.keypad==7) addr[PORTB]=0x7F;
			    break;
			case 4:				
				v.component.segments[2]=addr[PORTA] & addr[DDRA];
			    if(addr[DDRB]==0 && v.component.keypad==3) addr[PORTB]=0xFE;
			    if(addr[DDRB]==0 && v.component.keypad==8) addr[PORTB]=0x7F;
			    break;
			case 5: 
				v.component.segments[3]=addr[PORTA] & addr[DDRA];
			    if(addr[DDRB]==0 && v.component.keypad==4) addr[PORTB]=0xFE;
			    if(addr[DDRB]==0 && v.component.keypad==9) addr[PORTB]=0x7F;
			    break;
			case 6:
				v.component.segments[4]=addr[PORTA] & addr[DDRA];
			    if(addr[DDRB]==0 && v.component.keypad==5) addr[PORTB]=0xFE;
			    if(addr[DDRB]==0 && v.component.keypad==0) addr[PORTB]=0x7F;
			    break;
			case 7: 
				v.component.segments[5]=addr[PORTA] & addr[DDRA];
			    if(addr[DDRB]==0 && v.component.keypad==10) addr[PORTB]=0xFE;
			    if(addr[DDRB]==0 && v.component.keypad==11) addr[PORTB]=0x7F;
			    break;
			case 8:
				// Select 8 appends the raw PORTA byte as one character, then sets LCDdisable and
				// returns early, skipping the re-arm at the end. Holding select at 8 for several
				// steps therefore writes one character, and another select value must come between
				// characters.
				Character aChar  = new Character((char)addr[PORTA]);
				if(v.component.LCDdisable==false) {
					v.component.LCDram= v.component.LCDram+ aChar;
				}
			    // Once the buffer passes 16 characters, it is cut back to its first 15.
			    if(v.component.LCDram.length()>16) {v.component.LCDram=v.component.LCDram.substring(0,15);}
			    v.component.LCDdisable=true;
			    return;
			case 9:
				// Command 1 copies the buffered text to the visible line, and command 2 empties
				// the buffer; other values do nothing.
				int cmd=addr[PORTA] & addr[DDRA];				
			    if(cmd == 1) {v.component.LCDdata=v.component.LCDram;}
			    if(cmd == 2) {v.component.LCDram="";}
			    break;
			default: break;
		}
		// Any select other than 8 re-arms LCD writes.
		v.component.LCDdisable=false;
		// Beeps only when bit 4 of port C is both an output and high.
		if((addr[DDRC] & 0x10) ==0x10 && (addr[PORTC] & 0x10) ==0x10)  v.component.Beep();
	}
	  
	/**
	 * Halts the run and reports. Negative codes are shown by their absolute value as ">code:msg";
	 * for example, OPC_ERROR with message " FOO" shows ">1: FOO", while REG_VIEW shows the message
	 * alone. Every call beeps and clears runMCU.
	 */
	public void StopCPU(PanelView v,int e, String msg){ 
		int errCode;
	
	 	if(e < 0) {errCode=-e;}
	 	else {errCode=e;}
	 	
	 	if(errCode==REG_VIEW) {
	 		v.component.LCDdata="" + msg;
	 	}
	 	else
	 	v.component.LCDdata=">"+ errCode+ ":"+ msg;
	 	
	 	// The tone generator is created once and reused by later beeps here and in Directives.
	 	if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
	 	
	 	runMCU=false;
	 	v.invalidate();    	  
    }
	
	/**
	 * Returns true when the line was consumed here (null, empty, a known directive, or an unknown
	 * one that stopped the CPU), and false when ExecCode should decode it as an instruction.
	 * Directives with an argument split on single spaces, so the value must follow the name after
	 * exactly one space; with two spaces the value reads as empty and becomes 0.
	 */
	private Boolean Directives(PanelView v,String line) 
	{   
		
    	Boolean res=false;
    	String param=""; 
    	String [] b= new String[50];
		
		if (line == null) return true;   	
		if (line=="") return true;
		
    	if(line.equals(".BEEP")) 
    	{
    		if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	        toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
	        return true;
    	}
    	
    	if (line.equals(".TRACEON")) 
    	{
    		trace=true;   
    		return true;  
    	}
    	
    	if (line.equals(".TRACEOFF")) 
    	{
    		trace=false;    
    		return true;
    	}
    	
    	if (line.startsWith(".LCD"))
    	{
    		// Text between the first pair of double quotes becomes the LCD line; for example, .LCD
    		// "HELLO" shows HELLO.
    		if (line.indexOf("\"") > 0) {b=line.split("\"");}  		
    		if (b[1] != null) param = b[1].replaceAll("\"", "");         		   		
    		if (param != null) v.component.LCDdata=param; 
    		   
    		return true;
    	}
    	
    	if (line.startsWith(".DIPSW1"))
        {
    		b=line.split(" ");    		
    		param=b[1].trim();     		    		 
    		// GetValue accepts any operand form here, so a number, a label or an EQU name can set
    		// the switches.
    		v.component.dipSW1=GetValue(param);    		    		  
        	return true;
        }
    	
    	if (line.startsWith(".DIPSW2"))
        {
    		b=line.split(" ");		
    		param=b[1].trim();     		    		 
    		v.component.dipSW2=GetValue(param);    		    		  
        	return true;
        }
    	
    	if (line.startsWith(".SPEED"))
        {
    		b=line.split(" ");   		
    		param=b[1].trim();      		 
    		int s=GetValue(param);   
    		// Speed is kept in 1..255. Zero, or an error, becomes 1.
    		if(s<1) s=1;
    		if(s >255) s=255;
    		speed=s;
    		return true;
        }
    	
    	// Accepted and ignored here.
    	if (line.equals(".AUTORUN")) 
    	{
    		return true;
    	}
    	
    	if (line.equals(".DUMP"))
        {
    		dump=1;             		
    		return true;
    	}
    	
    	// Any other line starting with a dot is an unknown directive: the run stops, and returning
    	// true keeps ExecCode from decoding it.
    	if (line.startsWith("."))
    	{
    		StopCPU(v,DIRECTIVE_ERROR,line);  
    		return true;
    	}
    	
    	return res;
	}
	
	/**
	 * Performs one step. The order is: pause check, trace re-pause, interrupt entry (external
	 * before timer), then fetch, so a taken interrupt changes which line is fetched in the same
	 * step. Label and EQU lines are skipped at run time, costing a step but doing nothing; they
	 * only matter to GetValue.
	 */
	public void ExecCode(PanelView v)
	{
	    String line;
	    String opc=" ";
	    String op1=" ";
	    String op2=" ";
	     	
	    int err=0; 
	    
	    if(pause==true) return;
	    // With trace on, the current step still runs, but the next call returns at once until
	    // pause is cleared from outside.
	    if(trace==true) pause=true;
	    
        if((runMCU==true)){
        	
        	if(PGMCOUNTER >= code.length)
        	{
        		StopCPU(v,STOP_END,"END OF CODE");
        	}
        	else   // Execute code
        	{	        	
		        // check IRQ 
		        if(irq) ExternalIRQ(v);
		        
		        // Bit 0 of the control register enables the timer; the countdown only runs while
		        // it is set.
		        if((addr[CONTROL_REG] & 1) > 0) TimerIRQ(v);
		        
		        try{
		            //Get next code line
		        	line=code[PGMCOUNTER++];
		        }catch(Exception e1){StopCPU(v,STOP_END,"END OF CODE");return;}
		        
		        // A null line, past the last loaded line, ends the run through the else branch
		        // below.
		        if((line != "") && (line != null)) //Found code ?
		        {                
		            if(line.equals("END")) StopCPU(v,STOP_END,"END OF CODE"); 
		            else {
		            	
		            	if(trace) v.component.LCDdata=line;
		            	
		            	// A jump or interrupt target points at its label line, so entering a
		            	// handler spends one step here before its first instruction.
		            	if(line.endsWith(":")==true) return;
		                // Definitions such as "COUNT EQU 5" or "COUNT = 5" need the spaces around
		                // EQU or = to be recognised, both here and in GetValue.
		                if((line.indexOf(" EQU ") > 0) || (line.indexOf(" = ") > 0)) return;
		                	
		                int len=line.length(); 
		                 
		                if(Directives(v,line) == false)// not a directive
		                {               	
			               
				            // The mnemonic comes from the first four characters, so a three-letter
				            // mnemonic needs one separator after it. "LDA #5" gives opc "LDA" and
				            // op1 "#5"; "BSET 4,$02" gives opc "BSET", op1 "4" and op2 "$02".
				            if(len > 3) opc=line.substring(0, 4);
				            else opc=line;
				            
				            opc=opc.trim();
				              
				            // When operands are absent, op1 and op2 keep their initial single
				            // space, which GetValue resolves to 0.
				            if(len > 4) 
				            {
				                op1=line.substring(4);                    
				                op1=op1.split(",")[0].trim();
				                // Everything after the first comma is op2, for example "X" for
				                // indexed addressing.
				                if(line.indexOf(",") > 0) op2=line.substring(line.indexOf(",")+1);
				                op2=op2.trim();
				            }                
				                              	  
				            //Execute Code
				            err=Asm(v,opc,op1,op2);
				          
				            // Only negative results stop the run here. Bios is skipped for a
				            // failed instruction, but it still runs after STOP, whose StopCPU call
				            // has already cleared runMCU.
				            if(err < 0)	StopCPU(v,err," "+line);
			            
				            else //Run BIOS
				            	Bios(v);
		            	}
		            }
		    	}
		    	else StopCPU(v,STOP_END,"END OF CODE"); 
        	}
        }
     }
	
	/**
	 * Accepts an optional minus and an optional fractional part. GetValue then parses with
	 * parseInt, so a value like 1.5 passes here but fails there and leaves DIRECT_ERROR.
	 */
	private  boolean isNumeric(String str)  
	{  
	  return str.matches("-?\\d+(\\.\\d+)?");  
	}  	 
	
	/**
	 * Turns an operand into a non-negative value or a negative error code. A+B adds two resolved
	 * parts, masked to 12 bits. #x is an immediate masked to one byte. $hex, 0Xhex and decimal are
	 * addresses masked to 0xFFF. Anything else is looked up as a label (its code index) or an EQU
	 * name. For example, "#$1F4" gives 0x1F4 & 0xFF = 0xF4. Only upper-case 0X is recognised;
	 * "0x10" is searched as a name.
	 */
	public int GetValue(String argument)
	{  
		int res=DIRECT_ERROR;
		String varValue ;
		varValue=""; 
		String [] vars;
		int left,right;
		
		// Empty or blank operands mean no operand and read as 0.
		if (argument.equals("")) return 0;// No operand
		if (argument == null) return 0;
		if (argument .equals(" ")) return 0;
			
		argument=argument.trim();
		
		//Check address
		if (argument.indexOf("+") > 0) {
			vars=argument.split("[+]"); 
			left=GetValue(vars[0]);
			right=GetValue(vars[1]); 
					
			if(left >= 0 && right >= 0) { return (left + right) & 0x0FFF; } //add offset 
			else return res;   
		}
		
		//Check immediate value
		if (argument.startsWith("#") == true) 	{res=GetValue(argument.substring(1)); if (res >= 0) res=res & 0x000000FF;}
		else
		{	
			//check absolute address
			if (argument.startsWith("$") == true)
				try{ res=Integer.parseInt(argument.substring(1), 16) & 0x0FFF;}
			   catch(Exception e){}
			else
			{   
				// Parse failures in the hex and decimal branches are caught, leaving res at
				// DIRECT_ERROR.
				if (argument.startsWith("0X") == true)
					try{ res=Integer.parseInt(argument.substring(2), 16) & 0x0FFF;}
						   catch(Exception e){}
			    else
				{   	
					 // Anything that is not a plain number is a name, and res is LABEL_ERROR
					 // unless a definition is found.
					 if(isNumeric(argument) == false)// look for labels
					 {				    	    	 
						 res=LABEL_ERROR;
						 // Each lookup scans code[] from ROM, so its cost grows with program
						 // length, and the first matching label or EQU line wins; the scan stops
						 // at the first null line.
						 for(int p=ROM;p<code.length;p++)// Search labels
						 {
								varValue=code[p];                        
						               
						        if(varValue==null) return res;
						        
						        if(varValue.endsWith(":") == true)
						        {                         
						                
							            	      // "LOOP:" becomes "LOOP". The returned value is the
							            	      // label line's own index, which is where jumps land.
							            	      varValue=varValue.replace(':',' ');
							            	      varValue=varValue.trim();                          	                     
							                    	  if(argument.equals(varValue)) return p; //if found          
						        }            
						                  		
						        // look for EQU
						        if((varValue.indexOf(" EQU ") > 0) || (varValue.indexOf(" = ") > 0))
						        {
						                        	
						             //Assume SPACE before and AFTER EQU??                        	 
						             if(argument.equals(varValue.split(" ")[0]))  //This is an Equ Value
									 {
									                            
										// The value starts after '=' if present, else after 'EQU'.
										// For example, "PORT = $01" yields " $01", which the
										// recursive call trims and parses as 1.
										int n=varValue.indexOf("=");//look for '='
										if (n < 0) //look for EQU
										{
										     n=varValue.indexOf("EQU");
										     if (n<0) return EQU_ERROR; else n=n+3;
										}
										else n=n+1;
															
							   	                  varValue=varValue.substring(n);                       	
							                        	                             
							   	                  if (varValue.length()>0)//not NULL
							   	                  {                                    	                        
							   	                          // An EQU value can itself be a name, resolved
							   	                          // recursively; any failure there is reported as
							   	                          // EQU_ERROR.
							   	                          res=GetValue(varValue);  
							   	                          if(res < 0) res=EQU_ERROR;	 
							   	                          return res;
							   	                  } 	 	                                      
									 }
						        }
						}  // end for
					}
					else  //numeric decimal address      	  
					{
						// Negative decimals parse and are masked too; for example, -1 becomes
						// 0xFFF.
						try{ res=Integer.parseInt(argument) & 0x0FFF;}
							   catch(Exception e){}
					}
				} //end else
			}
		}
		
		return res;
	 }
	  
	  /**
	   * Enters the external interrupt when the interrupt flag is clear. Otherwise it returns and
	   * leaves irq set, so the request is retried on every step until RTI clears the flag. The
	   * handler address is looked up from the EXTIRQ label on each entry.
	   */
	  private void ExternalIRQ(PanelView v)
	  {
		  int res;
	         // ASSUME NOT NESTED INTERRUPT
	         // Check if already in interrupt
	     	if ((STATUS & INTFLG) <= 0) {
	     		// Stops when fewer than ten stack slots would remain, which keeps the four-entry
	     		// push in bounds.
	     		if(STACKPTR>(STACK.length-10)){StopCPU(v,STOP_END,"STACK-OVERFLOW");return;} 
	     		res=GetValue("EXTIRQ");// Get IRQ vector
	     		if (res < 0) {
		     		StopCPU(v,IRQ_ERROR,"External IRQ?");
		     		return;
	     		}
	     		//Store registers on stack
	     		STACK[STACKPTR++]=PGMCOUNTER;
	     		// The push order PC, A, X, status is what RTI pops in reverse.
	     		STACK[STACKPTR++]=ACCU;
	     		STACK[STACKPTR++]=XREG;
	     		STACK[STACKPTR++]=STATUS;
	     			
	     		PGMCOUNTER=res; // Jump to IRQ
	     		
	     		PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
	     		// Setting the interrupt flag after the push means the saved status has it clear;
	     		// the flag blocks further entries until RTI.
	     		STATUS=STATUS | INTFLG;
	     		irq=false;
	     		}
	     	return;
	  }
	  
	  /**
	   * Called every step while the timer is enabled. The countdown is reloaded from the timer
	   * register each time it expires, so TIMER=3 gives an entry every third step. An expiry while
	   * already in an interrupt is dropped rather than kept pending.
	   */
	  private void TimerIRQ(PanelView v)
	  {
		  int res;	        
	     	counter--;
	     			
	     	if (counter <= 0 )
	     	{
	     		counter=addr[TIMER_REG];
	     		// Reload values below 1 are raised to 1, which expires on the very next step.
	     		if(counter < 1) counter=1;
	     			 
	     		// Check if already in interrupt 
	     		if ((STATUS & INTFLG) <= 0) 
	     		{     				
	     		if(STACKPTR>(STACK.length-10)){StopCPU(v,STOP_END,"STACK-OVERFLOW");return;} 
	     			 
			     	res=GetValue("TIMERIRQ");//Get timer IRQ vector
			     	if (res < 0) {
			     		StopCPU(v,IRQ_ERROR,"Timer IRQ?");
			     		return;
			     	}
			     	//Store registers on stack
			     	STACK[STACKPTR++]=PGMCOUNTER;
			     	STACK[STACKPTR++]=ACCU;
			     	STACK[STACKPTR++]=XREG;
			     	STACK[STACKPTR++]=STATUS;
			     		
			     	PGMCOUNTER=res; // Jump to IRQ
			     		
			     	PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
			     	STATUS=STATUS | INTFLG;
	     		}
	     	} 
	     	return;
	  }
	  
	  /**
	   * Executes one decoded instruction and returns 0, or a negative error code for ExecCode to
	   * report. Operand 1 supplies the value or address, and operand 2 an index: "X" adds the X
	   * register, so LDA TABLE,X reads addr[TABLE+X], and a missing op2 resolves to 0. Operand
	   * errors are checked before the mnemonic, so a bad operand is reported even for an unknown
	   * opcode.
	   */
	  private int Asm(PanelView v,String opc,String op1, String op2)
	  {   
	   		int res=STOP_END;
	   		int data1;
	   		int b;
	   		int bit;
	   		int data2;
	   		int addrl;
	   		Mnemonic opcode=Mnemonic.NOP;
	   		Boolean immediate=false; 
	   		String zflag="-";
	   		String nflag="-";
	   		String cflag="-";
	   		
	   		if (opc == null) return res;
	   		
	   		if (op1 == null) op1="0";
	   		if (op2 == null) op2="0";
	   
	   		// A leading # marks immediate mode; instructions that honour it use the byte in data1
	   		// instead of reading memory.
	   		if (op1.startsWith("#") == true) immediate=true;
	   		
	   		
	   		// A dot line reaching here is treated as a successful no-op.
	   		if (opc.startsWith(".") == true) return STOP_END;
	   		// Get value for operand 1 and 2
	   		data1=GetValue(op1);
	   		if (op2.equals("X") == true) data2=XREG; else data2=GetValue(op2);
	   		
	   		if(data1 < 0)//Error with operand #1
	   		{
	   			res=data1;
	   			return res;
	   		}
	   		
	   		if(data2 < 0)//Error with operand #2
	   		{
	   			res=data2;
	   			return res;
	   		} 
	   		
	   		// An empty opc keeps NOP; an unregistered one gets null from the table.
	   		if(opc.length() > 0) {opcode=mnemonics.get(opc);}
	   		
	   		if(opcode== null) {res=OPC_ERROR; return res;}//Unknown OPCODE	   		   
	   		
	   		// Time to execute instructions
	   			   				   			 	
	   		switch(opcode)
	   		{
	   			case NOP:  break;
	   		    case CLC:   STATUS = STATUS & 0xFE;    	break;
	   		    case CLI:   STATUS = STATUS & 0xF7; 	break;
	   		    case SEC:   STATUS = STATUS | CARRYFLG; 	break;
	   		    case SEI:   STATUS = STATUS | INTFLG; 	break;
	   		    
	   		    // Shows A, X and the Z, N, C flags, for example "A=$05 X=$00 >-N-" with '-' for a
	   		    // clear flag, then stops through StopCPU's REG_VIEW path.
	   		    case STOP: //HALT
	   		    	        String sACCU = String.format("%02X",ACCU);
	   		    	        String sXREG = String.format("%02X",XREG);   		    	        
						    if ((STATUS & ZEROFLG) > 0) zflag="Z";
						    if ((STATUS & NEGFLG) > 0) nflag="N";	    
						    if ((STATUS & CARRYFLG) > 0) cflag="C";		    		 
							StopCPU(v,REG_VIEW,"A=$"+sACCU+" X=$"+sXREG+" >"+zflag+nflag+cflag);
							if(dump==1) dump=2;
							break;
							
		        // Software interrupt: pushes the same four entries as a hardware interrupt and
		        // jumps to the IRQ label; while the interrupt flag is set, it does nothing.
		        case SWI:
				            if ((STATUS & INTFLG) <= 0) 
				            {
				            		if(STACKPTR>(STACK.length-10)){return STACK_OVERFLOW;} 
				                	 b=GetValue("IRQ");//Get IRQ vector
				                	 if (b < 0) {StopCPU(v,IRQ_ERROR,"Software IRQ?");break;}
				                	 //Store registers on stack
				                	STACK[STACKPTR++]=PGMCOUNTER;
				                	STACK[STACKPTR++]=ACCU;
				                	STACK[STACKPTR++]=XREG;
				                	STACK[STACKPTR++]=STATUS;
				                	 		
				                	PGMCOUNTER=b; // Jump to IRQ
				                	 		
				                	PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
				                	STATUS=STATUS | INTFLG;
				             } break;
			     
		        // TAX leaves the flags alone, while TXA sets Z and N from the copied value.
		        case TAX:  
		               		  XREG = ACCU; break;
		        case TXA: 
		        	          ACCU = XREG; 
		        	          STATUS=(STATUS & 0xF9);
				              if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
				              if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; } 
				              break;     
		 		case LDA:
			 				 // Direct and indexed loads read addr[data1+data2]; an immediate load
			 				 // ignores the index.
			 				 if(immediate) ACCU = (data1 & 0x000000FF); else ACCU = addr[data1+data2];
			 				 STATUS=(STATUS & 0xF9);
			 	              if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
			 	              if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
			 				 break;
		 		case LDX:  
			 		          // LDX reads addr[data1] and does not add the index operand.
			 		          if(immediate) XREG = (data1 & 0x000000FF); else XREG = addr[data1];
			 		          STATUS=(STATUS & 0xF9);
			 	              if (XREG == 0)                        { STATUS = STATUS | ZEROFLG; }
			 	              if ((XREG > 127))                    { STATUS = STATUS | NEGFLG; }
			 				 
			 				 
		 		        	 break;
		     			     
		 		case STA:    
			 			
			 						// Stores set Z and N from the stored value, like loads.
			 						addr[data1+data2] = ACCU;  
			 				    	STATUS=(STATUS & 0xF9);
			 		                if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
			 		                if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
			 				    break;
		 		
		 		case STX: 
		 						addr[data1+data2]= XREG; 
			 		                 STATUS=(STATUS & 0xF9);
			 		                 if (XREG == 0)                        { STATUS = STATUS | ZEROFLG; }
			 		                 if ((XREG > 127))                    { STATUS = STATUS | NEGFLG; }
			 		                 break;		  
		 		case ADD: 	
		 									 // Fall through ADC
		 		case ADC:             
			 				                  
						 				  // addrl is the carry-in: 0 for ADD, the current carry
						 				  // for ADC. For example, A=0xF0 with ADD #$20 gives
						 				  // 0x110, so carry is set and A becomes 0x10.
						 				  if(opcode==Mnemonic.ADD) addrl=0;
						 				  else { if((STATUS & CARRYFLG) > 0) addrl=1; else addrl=0;}
						 				 
						 				  if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
											   ACCU = ACCU + b + addrl;
					                       
						                   // Carry is tested before the mask, the only point where
						                   // the full sum is still visible.
						                   STATUS=(STATUS & 0xF8);
							                 if (ACCU > 255)                      { STATUS = STATUS | CARRYFLG; }
					 		                 ACCU=(ACCU & 0x000000FF);
							                 if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
							                 if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
							                 
		 		                             break;   
		         
		 		case CLR:  
			 		                 addr[data1+data2] = 0;
					 		         // Clears only set Z; N and carry keep their values.
					 		         STATUS = STATUS | ZEROFLG;  
		 		                     break;
		         
		 		case CLRA: 
			 				         ACCU = 0;
					 		         STATUS = STATUS | ZEROFLG; 
			 				         break;
		 		case CLRX:
			 			             XREG = 0; 
					 		         STATUS = STATUS | ZEROFLG; 
			 		                 break;
		 		case DEC: 	
			 		                 // Memory increments and decrements wrap within a byte; for
			 		                 // example, 0 minus 1 stores 0xFF with N set. Carry is
			 		                 // unchanged.
			 		                 b=(addr[data1+data2] - 1) & 0x000000FF;
							         STATUS=(STATUS & 0xF9);
									 if (b > 127)                      { STATUS = STATUS | NEGFLG; }
							         if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
							         addr[data1+data2] = b;
		 		                     break;
		 		case DECA:  
			 					     ACCU = ACCU - 1;  
					 		         ACCU=(ACCU & 0x000000FF);
								     STATUS=(STATUS & 0xF9);
								     if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
								     if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
								     break;
		 			   
		 		case DECX:  
			 					     XREG = XREG - 1; 
					 		         XREG=(XREG & 0x000000FF);
								     STATUS=(STATUS & 0xF9);
								     if ((XREG > 127))                    { STATUS = STATUS | NEGFLG; }
								     if (XREG == 0)                        { STATUS = STATUS | ZEROFLG; }
								     break;
		 		case INC:
			 		                 b=(addr[data1+data2] + 1) & 0x000000FF;
							         STATUS=(STATUS & 0xF9);
									 if (b > 127)                      { STATUS = STATUS | NEGFLG; }
							         if (b == 0)                        { STATUS = STATUS | ZEROFLG; } 
							         addr[data1+data2]=b;
							         break;
		 		case INCA:  
			 					     ACCU = ACCU + 1; 
					 		         ACCU=(ACCU & 0x000000FF);
								     STATUS=(STATUS & 0xF9);
								     if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
								     if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
								   
								     break;
		 		case INCX:  
			 					     XREG = XREG + 1; 
					 		         XREG=(XREG & 0x000000FF);
					 		         STATUS=(STATUS & 0xF9);
								     if (XREG == 0)                        { STATUS = STATUS | ZEROFLG; }
								     if ((XREG > 127))                    { STATUS = STATUS | NEGFLG; }
		 			                 break;
		         
		 		case SBC:
			 					  if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
								  // SBC subtracts one more when carry is set. For example, A=5 and
								  // b=5 with carry give 0, then -1, which the final mask turns
								  // into 0xFF with N set.
								  ACCU = (ACCU - b) & 0x000000FF;
								  if ((STATUS & CARRYFLG) > 0) ACCU = ACCU - 1;
								  STATUS=(STATUS & 0xF8);
								  if (((ACCU & 0x000000FF) > 127))
								  { STATUS = STATUS & 0xFE;    //reset C flag
								    STATUS = STATUS | NEGFLG; }
								  ACCU=(ACCU & 0x000000FF);
								  if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
		 		                  break;
		         
		 		case SUB:
							         if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
							         // SUB clears carry and sets N for any 8-bit result above 127;
							         // for example, A=5 with SUB #6 gives 0xFF with N set.
							         ACCU = ACCU - b;
							         ACCU=(ACCU & 0x000000FF);
							         STATUS=(STATUS & 0xF8);
							         if ((ACCU > 127))
							         {
							        	 STATUS = STATUS & 0xFE;    //reset C flag
							    	     STATUS = STATUS | NEGFLG; 
							         }
								     
								     if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
								   
								     break;
		         
		 		case AND:  
			 					   if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
									    ACCU = (ACCU & b);
									    STATUS=(STATUS & 0xF9);
									    if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
									    if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
		 		                        break;
         	
		 		// Compares set only Z and N from the 8-bit difference; carry is untouched. With
		 		// A=3, CMP #5 gives 0xFE, so N is set and a following BLO is taken.
		 		case CMP:
			 					  if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
								  b = (ACCU - b);
								  b=(b & 0x000000FF);
								  STATUS=(STATUS & 0xF9);
								  if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
								  if ((b > 127))                    { STATUS = STATUS | NEGFLG; }
		                          break;
		         
		 		case COM:
		 			             // One's complement as 255-b on a byte; carry is set afterwards.
		 			             b=addr[data1+data2];
			 					 b=255 - b;
			 					 b=(b & 0x000000FF);
			 					 STATUS=(STATUS & 0xF9);
			 					 if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
			 					 if ((b > 127))                    { STATUS = STATUS | NEGFLG; }
			 					 addr[data1+data2]=b;
			 					 STATUS = STATUS | CARRYFLG;
		                         break;
		         
		 		case COMA:
			 					 ACCU = 255 - ACCU;
			 					 ACCU=(ACCU & 0x000000FF);
			 					 STATUS=(STATUS & 0xF9);
			 					 if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
			 					 if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
			 					 STATUS = STATUS | CARRYFLG;
		 			             break;
		         
		 		case COMX:  
			 					 XREG = 255 - XREG;
			 					 XREG=(XREG & 0x000000FF);
			 					 STATUS=(STATUS & 0xF9);
			 					 if (XREG == 0)                        { STATUS = STATUS | ZEROFLG; }
			 					 if ((XREG > 127))                    { STATUS = STATUS | NEGFLG; }
			 					 STATUS = STATUS | CARRYFLG;	
		 		                 break;
		         
		 		// Works like CMP, but against X.
		 		case CPX:
			 					  if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
								  b = (XREG - b);
								  b=(b & 0x000000FF);
								  STATUS=(STATUS & 0xF9);
								  if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
								  if ((b > 127))                    { STATUS = STATUS | NEGFLG; }
		                           break;
		         
		 		case EOR:  
		 					    if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
							    ACCU = ACCU ^ b;
							    ACCU=(ACCU & 0x000000FF);
							    STATUS=(STATUS & 0xF9);
							    if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
							    if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
							    
		 	                    break;
		         
		 		// Bit 7 shifted out goes to carry; for example, 0xC0 becomes 0x80 with C and N
		 		// set.
		 		case LSL: 
			 			       if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
									    b = b << 1;
									    STATUS = STATUS & 0xFE;
									    if (b > 255)  {    STATUS = STATUS | CARRYFLG;  }
									    b=(b & 0x000000FF);
									    STATUS=(STATUS & 0xF9);
										if (b > 127)                    { STATUS = STATUS | NEGFLG; }
										if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
			                           addr[data1+data2]= b;
			                           break;
		         
		 		case LSLA: 
		 					   ACCU = (ACCU << 1);
							   STATUS=(STATUS & 0xF8);
							   if (ACCU > 255)  {    STATUS = STATUS | CARRYFLG;   }
							   ACCU=ACCU & 0x000000FF;
							   if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
							   if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
		 		                   break;
		         
		 		case LSLX: 
		 					    XREG =(XREG << 1);
							    STATUS=(STATUS & 0xF8);
							    if (XREG > 255)  {    STATUS = STATUS | CARRYFLG;   }
							    XREG=(XREG & 0x000000FF);
							    if (XREG == 0)                        { STATUS = STATUS | ZEROFLG; }
							    if ((XREG > 127))                    { STATUS = STATUS | NEGFLG; }
		 		                break;
		         
		 		// Right shifts fill bit 7 with zero and do not touch carry.
		 		case LSR: 
			 				       b=addr[data1+data2];
								   b=(b >> 1) & 0x000000FF;
								   STATUS=(STATUS & 0xF9);	
								   if (b > 127)                    { STATUS = STATUS | NEGFLG; }
								   if (b == 0)                        { STATUS = STATUS | ZEROFLG; } 
								   addr[data1+data2]=b;
		 		                   break;
		         
		 		case LSRA:
		 			              ACCU = ACCU >> 1;
								  STATUS=(STATUS & 0xF9);
								  if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
								  if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; } 
		 		                  break;
		         
		 		case LSRX:
			 			   XREG = XREG >> 1;
									    STATUS=(STATUS & 0xF9);
									    if (XREG == 0)                        { STATUS = STATUS | ZEROFLG; }
									    if ((XREG > 127))                    { STATUS = STATUS | NEGFLG; } 
				                     break;
		         
		 		case NEG:
			 					b=(0 - addr[data1+data2]) & 0x000000FF;
								STATUS=(STATUS & 0xF9);
								if (b > 127)                      { STATUS = STATUS | NEGFLG; }
								if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
								addr[data1+data2]=b;
				             	  break;
		         
		 		case NEGA: 
			 					ACCU=0 - ACCU;
								ACCU=(ACCU & 0x000000FF);
								STATUS=(STATUS & 0xF9);
								if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; }
								if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; } 
				             	  break;
		         
		 		case ORA:  
		 					  if(immediate) b = (data1 & 0x000000FF); else b = addr[data1+data2];
								  ACCU = ACCU | b;
								  ACCU=(ACCU & 0x000000FF);
								  STATUS=(STATUS & 0xF9);
								  if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
								  if ((ACCU > 127))                    { STATUS = STATUS | NEGFLG; } 
		 		                  break;
		         
		 		// Rotates through bit 7 only, not through the old carry: bit 7 goes to both carry
		 		// and bit 0, so 0x81 becomes 0x03 with C set. Z is taken from the value before
		 		// rotating, which is zero exactly when the result is.
		 		case ROL:
			 					b=addr[data1+data2];
								   bit=b & 128;
								   STATUS=(STATUS & 0xF8);// reset flags
								   if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
								   if (bit == 128)                      { STATUS = STATUS | CARRYFLG; } 
								   b=(b << 1);
								   if (bit == 128) b=b + 1;
								   b=(b & 0x000000FF);
								   if ((b > 127))                          {  STATUS = STATUS | NEGFLG; } 
								   addr[data1+data2]=b;
		                           break;
		         
		 		case ROLA:
			 			          b=ACCU & 128;
								  STATUS=(STATUS & 0xF8);
								  if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
								  if (b == 128)                      { STATUS = STATUS | CARRYFLG;} 
								  ACCU=(ACCU << 1);
								  if (b == 128)  ACCU =(ACCU + 1);
								  ACCU=(ACCU & 0x000000FF);
								  if ((ACCU > 127))                          {  STATUS = STATUS | NEGFLG; } 
		                          break;
		         
		 		// Bit 0 goes to both carry and bit 7; for example, 0x01 becomes 0x80 with C and N
		 		// set.
		 		case ROR:
		 					 b=addr[data1+data2];
					         bit=b & 1;
							 STATUS=(STATUS & 0xF8);// reset flags
							 
							 if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
							 if (bit == 1)                      { STATUS = STATUS | CARRYFLG; }  
							 b=(b >> 1);
							 if (bit == 1) b=b + 0x080;
							 b=(b & 0x000000FF);	
							 if ((b > 127))                          {  STATUS = STATUS | NEGFLG; } 
							 addr[data1+data2]=b;
							 break;
		         
		 		case RORA: 
		 					b=ACCU & 1;
							STATUS=(STATUS & 0xF8);
							if (ACCU == 0)                        { STATUS = STATUS | ZEROFLG; }
							if (b == 1)                      { STATUS = STATUS | CARRYFLG; }
							ACCU=ACCU >> 1;
							if (b == 1)  {ACCU =ACCU + 0x080;}
							if ((ACCU > 127))                          {  STATUS = STATUS | NEGFLG; } 
				            break;
		         
		        // Tests set Z and N without changing any value.
		        case  TST: 
			 					 b=addr[data1+data2];
							     STATUS = (STATUS & 0xF9);
							     if (b == 0)                           { STATUS= STATUS | ZEROFLG; }
							     if ((b > 127))                        { STATUS= STATUS | NEGFLG; } 
		           		        break;
		         
		        case TSTA:  
		        		          STATUS = STATUS & 0xF9;
		        	        	  if (ACCU == 0)                          { STATUS = STATUS | ZEROFLG; }
		        	        	  if ((ACCU > 127))         			  { STATUS = STATUS | NEGFLG; } 
		                          break;
		         	         
		 		// BRA is the same absolute jump as JMP. The target is the resolved operand plus
		 		// any index, normally a label's code index, not a relative offset.
		 		case BRA:
		 		case JMP:   	PGMCOUNTER=data1 + data2 ;// jump
						 			PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
			 		 		    break;
		         
		 		case BSR:
		 		case JSR: 
			 						// jump to subroutine and push return address on stack
			 						if(STACKPTR>99){StopCPU(v,STOP_END,"STACK-OVERFLOW");return STOP_END;}
									// Calls allow at most 100 stacked entries, counting interrupt
									// frames. The pushed value already points past the call line,
									// since ExecCode advanced the counter on fetch.
									STACK[STACKPTR++]=PGMCOUNTER;
									PGMCOUNTER= data1 + data2;
									PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
								    break;
		        
		 		// Conditional branches jump to the same absolute target form as JMP; otherwise
		 		// they fall through to the next line.
		 		case BCC:
			 					 if ((STATUS & CARRYFLG) != CARRYFLG)  // is Carry=0 ?
			 						{    PGMCOUNTER=data1 + data2;
									    PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
									}
		                         break;
		         
		 		case BCS:
			 					  
			 					if ((STATUS & CARRYFLG) == CARRYFLG)  // is Carry=1 ?
			 							{    PGMCOUNTER=data1 + data2;
										    PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
										}
		                           break;
		         
		 		case BEQ:
			 					  if ((STATUS & ZEROFLG) == ZEROFLG)  // is Zero=1 ?
			 							{    PGMCOUNTER=data1 + data2;
											 		PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
											}
		                          break;
		         
		 		case BNE:
			 					if ((STATUS & ZEROFLG) != ZEROFLG)  // is Zero=0 ?
			 							{   PGMCOUNTER=data1 + data2;
										    PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
										}
		                          break;
		         
		 		// BHI, BLO and BLS read N and Z as a compare left them: lower means N set, higher
		 		// means neither N nor Z, and lower-or-same means either.
		 		case BHI:
		 			              if (((STATUS & NEGFLG) != NEGFLG)  & ((STATUS & ZEROFLG) != ZEROFLG))  
							 							{   PGMCOUNTER=data1 + data2;
							 										    PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
							 										}
				                   break;
		         
		 		case  BLO:
		 			              if ((STATUS & NEGFLG) == NEGFLG)  // is Negative=1 ?
		 							{  PGMCOUNTER=data1 + data2;
					 								  	    PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
					 								}
		                          break;
		         
		 		case BLS:        
		 		                   if (((STATUS & NEGFLG) == NEGFLG)  | ((STATUS & ZEROFLG) == ZEROFLG))  
							 							{   PGMCOUNTER=data1 + data2;
							 										    PGMCOUNTER=PGMCOUNTER & 0x00000FFF;
							 										}
		                           break;
		         
		 		case RTS:// return from subroutine : pop back address
		 					// An empty stack returns STACK_OVERFLOW, which ExecCode reports before
		 					// stopping.
		 					if (STACKPTR<1) {STACKPTR=0;return STACK_OVERFLOW;}
							PGMCOUNTER=STACK[STACKPTR-1];
							STACKPTR=STACKPTR-1;
		                         break;
		         
		 		case RTI:	// IRQ  return 
			 						 // Fewer than four entries cannot be an interrupt frame, so
			 						 // the run stops and the stack is emptied.
			 						 if (STACKPTR<4) 
			 							 {  StopCPU(v,STOP_END,"STACK-OVERFLOW");
					                                STACKPTR=0;
					                                break;}
												
										// Pops in reverse of the interrupt push order, then clears
										// the interrupt flag so the next request can be taken.
										STATUS=STACK[STACKPTR-1];
										XREG = STACK[STACKPTR-2];
										ACCU = STACK[STACKPTR-3];
										PGMCOUNTER = STACK[STACKPTR-4];
										STACKPTR=STACKPTR - 4;
										STATUS = STATUS & 0xF7;// Reset interrupt flag
									 break;		
		 		// Operand 1 is a bit number taken modulo 8 and operand 2 the address; for example,
		 		// BCLR 4,$02 clears mask 0x10 at address 2.
		 		case BCLR:
			 					b = addr[data2];
			 					data1= data1 & 7;
			 					data1 = 1 << data1;
			 					data1=data1 & 0x000000FF;//byte
			 					b=b & ~data1; 
				                b=(b & 0x000000FF);
			 					addr[data2]=b;
				                if ((b > 127))                    { STATUS = STATUS | NEGFLG; } 
								if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
								  break;
					    
		 		// Sets the same bit; setting bit 4 of port C while it is configured as output
		 		// makes the next Bios call beep.
		 		case BSET:
			 					b = addr[data2];
			 					data1= data1 & 7;
			 					data1 = 1 << data1;
			 					data1=data1 & 0x000000FF;//byte
			 					b=b | data1; 
			 					addr[data2]=b;
				                if ((b > 127))                    { STATUS = STATUS | NEGFLG; } 
								if (b == 0)                        { STATUS = STATUS | ZEROFLG; }
								break;
		    }
		     // Every instruction that did not return early reports success, including a STOP or a
		     // failed vector lookup that has already halted through StopCPU.
		     return 0; 
	  }
	}
