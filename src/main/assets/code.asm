; CODE - the default program: autoload starts it, and .AUTORUN runs it on load.
; LED bar 1 counts up in binary.
PORTA   EQU $00
DDRA    EQU $03
        .AUTORUN
        .LCD "HELLO MCU"
        LDA #$FF
        STA DDRA        ; port A drives all eight LEDs
        CLRA
LOOP:   INCA
        STA PORTA       ; port C is 0: device 0, LED bar 1
        LDX #10
WAIT:   DECX
        BNE WAIT
        BRA LOOP
