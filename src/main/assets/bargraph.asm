; BARGRAPH - a bar graph that fills and empties on LED bar 1
PORTA   EQU $00
DDRA    EQU $03
        .SPEED 50
        .LCD "BAR GRAPH"
        LDA #$FF
        STA DDRA
        CLRA
FILL:   STA PORTA       ; port C is 0: device 0, LED bar 1
        JSR WAIT
        LSLA            ; one more LED lit
        ORA #1
        CMP #$FF
        BNE FILL
EMPTY:  STA PORTA
        JSR WAIT
        LSRA            ; one LED less; Z when the bar is empty
        BNE EMPTY
        BRA FILL
WAIT:   LDX #20
DLY:    DECX
        BNE DLY
        RTS
