; LCD - writes a text to the LCD character by character and scrolls it.
; Device 8 appends port A to the LCD buffer; device 9 takes command 1 (show) or 2 (clear).
PORTA   EQU $00
PORTC   EQU $02
DDRA    EQU $03
DDRC    EQU $05
POS     EQU $20         ; first character shown
CNT     EQU $21         ; characters left to write
IDLE    EQU $0F
        .SPEED 250
        LDA #$FF
        STA DDRA
        STA DDRC
        CLR POS
FRAME:  LDA #IDLE
        STA PORTC
        LDA #2          ; clear the buffer
        STA PORTA
        LDA #9
        STA PORTC
        LDA #IDLE
        STA PORTC
        LDA #16
        STA CNT
        LDX POS
NEXT:   LDA MSG,X
        BNE PUT
        CLRX            ; past the end: go on from the start of the text
        LDA MSG,X
PUT:    STA PORTA
        LDA #8          ; append the character
        STA PORTC
        LDA #IDLE
        STA PORTC
        INCX
        DEC CNT
        BNE NEXT
        LDA #1          ; show the buffer
        STA PORTA
        LDA #9
        STA PORTC
        LDX #120
WAIT:   DECX
        BNE WAIT
        INC POS
        LDX POS
        LDA MSG,X
        BNE FRAME
        CLR POS
        BRA FRAME
MSG:    .DS "HELLO FROM THE LCD "
