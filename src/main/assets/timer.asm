; TIMER - the timer interrupt: every TIMER instructions the MCU jumps to the label
; TIMERIRQ while control register bit 0 is set. The handler moves a light along LED bar 1.
PORTA   EQU $00
DDRA    EQU $03
TIMER   EQU $0A
CTRL    EQU $0B
LIGHT   EQU $20
        .LCD "TIMER IRQ"
        LDA #$FF
        STA DDRA
        LDA #1
        STA LIGHT
        LDA #30         ; an interrupt every 30 instructions
        STA TIMER
        LDA #1          ; enable the timer
        STA CTRL
LOOP:   LDA LIGHT
        STA PORTA
        BRA LOOP
TIMERIRQ: LDA LIGHT
        ROLA            ; bit 7 comes round to bit 0
        STA LIGHT
        RTI
