; DIGIT - counts 0 to F on the first 7-segment digit from a table of segment patterns
PORTA   EQU $00
PORTC   EQU $02
DDRA    EQU $03
DDRC    EQU $05
        .SPEED 50
        .LCD "DIGIT 0-F"
        LDA #$FF
        STA DDRA
        STA DDRC
        LDA #2          ; device 2: digit 0
        STA PORTC
        CLRX
LOOP:   LDA SEGS,X      ; segment pattern of the value in X
        STA PORTA
        LDA #40
WAIT:   DECA
        BNE WAIT
        INCX
        CPX #16
        BNE LOOP
        CLRX
        BRA LOOP
SEGS:   .DB $3F,$03,$6D,$67,$53,$76,$7E,$23,$7F,$77,$7B,$5E,$3C,$4F,$7C,$78
