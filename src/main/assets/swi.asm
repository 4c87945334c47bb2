; SWI - the software interrupt: SWI jumps to the label IRQ and RTI comes back.
; The handler counts the interrupts; the main loop shows the count on LED bar 1.
PORTA   EQU $00
DDRA    EQU $03
COUNT   EQU $20
        .LCD "SWI DEMO"
        LDA #$FF
        STA DDRA
LOOP:   SWI
        LDA COUNT
        STA PORTA
        LDX #10
WAIT:   DECX
        BNE WAIT
        BRA LOOP
IRQ:    INC COUNT
        RTI
