; KEYPAD - shows the key last touched on the keypad on the first digit
PORTA   EQU $00
PORTC   EQU $02
DDRA    EQU $03
DDRC    EQU $05
KEY     EQU $0C         ; the key touched, $0F for none
        .LCD "PRESS A KEY"
        LDA #$FF
        STA DDRA
        STA DDRC
        LDA #2          ; device 2: digit 0
        STA PORTC
        LDA #$0F
        STA KEY
LOOP:   LDX KEY
        CPX #$0F
        BEQ LOOP
        LDA SEGS,X      ; keys 0 to 11 show 0 to B
        STA PORTA
        BRA LOOP
SEGS:   .DB $3F,$03,$6D,$67,$53,$76,$7E,$23,$7F,$77,$7B,$5E
