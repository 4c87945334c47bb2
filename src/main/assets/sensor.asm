; SENSOR - shows the light level: the low byte ($06) on LED bar 1, the high byte ($07) on LED bar 2
PORTA   EQU $00
PORTC   EQU $02
DDRA    EQU $03
DDRC    EQU $05
LIGHTL  EQU $06
LIGHTH  EQU $07
IDLE    EQU $0F
        .SPEED 50
        .LCD "LIGHT SENSOR"
        LDA #$FF
        STA DDRA
        STA DDRC
LOOP:   LDA #IDLE
        STA PORTC
        LDA LIGHTL
        STA PORTA
        CLR PORTC       ; device 0: LED bar 1
        LDA #IDLE
        STA PORTC
        LDA LIGHTH
        STA PORTA
        LDA #1          ; device 1: LED bar 2
        STA PORTC
        BRA LOOP
