; EXTIRQ - the IRQ button: control register bit 1 enables it, and each press
; jumps to the label EXTIRQ. LED bar 1 shows how many times it was pressed.
PORTA   EQU $00
DDRA    EQU $03
CTRL    EQU $0B
COUNT   EQU $20
        .LCD "PRESS IRQ"
        LDA #$FF
        STA DDRA
        LDA #2          ; enable the IRQ button
        STA CTRL
LOOP:   LDA COUNT
        STA PORTA
        BRA LOOP
EXTIRQ: INC COUNT
        RTI
