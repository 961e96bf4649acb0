package com.obrirel.upimoney.models

/** RequestFundsActivity declares one and uses none of it. */
class UserDayBookModel
