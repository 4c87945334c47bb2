; DIPSW - shows DIP switch bank 1 on LED bar 1 and bank 2 on LED bar 2.
; With DDRB 0, device 0 puts bank 1 on port B and device 1 puts bank 2 there.
; Port A is written only while port C selects no device, so no LED flickers.
PORTA   EQU $00
PORTB   EQU $01
PORTC   EQU $02
DDRA    EQU $03
DDRC    EQU $05
BANK1   EQU $20
BANK2   EQU $21
IDLE    EQU $0F
        .SPEED 50
        .LCD "DIP SWITCHES"
        .DIPSW1 $81
        .DIPSW2 $3C
        LDA #$FF
        STA DDRA
        STA DDRC
LOOP:   LDA #IDLE
        STA PORTC
        LDA BANK1
        STA PORTA
        CLR PORTC       ; device 0: LED bar 1, bank 1 on port B
        LDA PORTB
        STA PORTA
        STA BANK1
        LDA #IDLE
        STA PORTC
        LDA BANK2
        STA PORTA
        LDA #1
        STA PORTC       ; device 1: LED bar 2, bank 2 on port B
        LDA PORTB
        STA PORTA
        STA BANK2
        BRA LOOP
