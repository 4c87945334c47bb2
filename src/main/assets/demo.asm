; DEMO - the LCD, both LED bars and the six digits together: a count N on LED bar 1,
; its complement on LED bar 2, and N, N+1 ... N+5 (in hex) on the six digits.
PORTA   EQU $00
PORTC   EQU $02
DDRA    EQU $03
DDRC    EQU $05
N       EQU $20
K       EQU $21         ; digit 0 to 5
IDLE    EQU $0F
        .SPEED 100
        .LCD "DEMO"
        LDA #$FF
        STA DDRA
        STA DDRC
LOOP:   LDA #IDLE       ; port A changes only while no device is selected
        STA PORTC
        LDA N
        STA PORTA
        CLR PORTC       ; device 0: LED bar 1
        LDA #IDLE
        STA PORTC
        LDA N
        COMA
        STA PORTA
        LDA #1          ; device 1: LED bar 2
        STA PORTC
        CLR K
DIGIT:  LDA #IDLE
        STA PORTC
        LDA N
        ADD K
        AND #$0F
        TAX
        LDA SEGS,X
        STA PORTA
        LDA K
        ADD #2          ; devices 2 to 7: digits 0 to 5
        STA PORTC
        INC K
        LDA K
        CMP #6
        BNE DIGIT
        LDX #60
WAIT:   DECX
        BNE WAIT
        INC N
        BRA LOOP
SEGS:   .DB $3F,$03,$6D,$67,$53,$76,$7E,$23,$7F,$77,$7B,$5E,$3C,$4F,$7C,$78
