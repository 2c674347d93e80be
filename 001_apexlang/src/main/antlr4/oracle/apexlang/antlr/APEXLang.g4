/*
 * APEXLang application sources (.apx): line-oriented components, groups and parameters.
 *
 *   page 1 (                       component: type, optional id (bare or "quoted"), "("
 *       name: Home                 parameter: key ":" value up to the end of the line
 *       appearance: (              group block: key ":" "(" ... ")"
 *           cssClasses: [ a b ]    array: key ":" "[" ... "]"
 *       )
 *       source.sql:                multi-line text between ``` fences, on the key's line or the next
 *           ```sql
 *           select 1 from dual
 *           ```
 *       region r1 ( )              nested component
 *   )
 */
grammar APEXLang;

program            : component* EOF ;
component          : COMPONENT_DECLARATION componentBody? CLOSE_GROUP ;
componentBody      : ( paramLine | componentBodyGroup | component )+ ;
componentBodyGroup : GROUP_IDENTIFICATION OPEN_GROUP paramLine* CLOSE_GROUP ;
paramLine          : ARRAY | LINE_UNKNOWN ;

LINE_COMMENT          : '//' ~[\r\n]* -> skip ;
COMPONENT_DECLARATION : NAME HWS+ ( ( QUOTED_ID | BARE_ID ) HWS+ )? '(' ;
ARRAY                 : KEY HWS* ':' HWS* '[' ~[\]]* ']' ;
LINE_UNKNOWN          : KEY HWS* ':' ( HWS* LINE_VALUE | [ \t\r\n]* MLT ) ;
// wins over LINE_UNKNOWN only when the rest of the line is a lone "("
GROUP_IDENTIFICATION  : KEY HWS* ':' ;
OPEN_GROUP            : '(' ;
// closes components and groups
CLOSE_GROUP           : ')' ;
WS                    : [ \t\r\n\f]+ -> skip ;

fragment HWS        : [ \t] ;
fragment NAME       : [a-zA-Z_] [a-zA-Z0-9_\-]* ;
fragment KEY        : ~[ \t\r\n\f:()"[\]`]+ ;
fragment QUOTED_ID  : '"' ( '\\' ~[\r\n] | ~["\\\r\n] )* '"' ;
fragment BARE_ID    : ~[ \t\r\n\f"():] ~[ \t\r\n\f"()]* ;
// a value, but not a lone "("
fragment LINE_VALUE : ( ~[ \t\r\n\f(] | '(' HWS* ~[ \t\r\n\f] ) ~[\r\n]* ;
fragment MLT        : '```' ( ~[`\\] | '\\' . | '`' ~[`] | '``' ~[`] )* '```' ;
